/*
 * Declares d_3, which returns a Bt, and z, which takes a flag, a Context and an nk and may throw
 * Hl.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

public interface Il {
    Bt d_3();
    void z(boolean flag, Context context, nk params) throws Hl;
}
