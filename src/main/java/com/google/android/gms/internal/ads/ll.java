/*
 * Implements hk with six empty methods, so any call through it does nothing and returns normally
 * without throwing.
 */
package com.google.android.gms.internal.ads;

public final class ll implements hk {
    @Override
    public final void G() {
    }

    @Override
    public final void K() {
    }

    @Override
    public final void b() {
    }

    @Override
    public final void c() {
    }

    @Override
    public final void l(Le info, String first, String second) {
    }

    @Override
    public final void w() {
    }
}
