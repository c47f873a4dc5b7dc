/*
 * Builds a new ProxyStateStore on each d() call. It reads one value from each of its five
 * suppliers, casts each value to the type the constructor expects and passes them in. The
 * suppliers are fixed at construction, so every store gets values from the same sources.
 */
package app.ads.info;

import T1.d;

import android.content.Context;
import android.content.pm.PackageInfo;

import N1.a_2;

import com.google.android.gms.internal.ads.Oh;
import com.google.android.gms.internal.ads.aN;
import com.google.android.gms.internal.ads.bN;

import app.proxy.ProxyStateStore;

public final class ProxyInfoFactory implements bN {
    public final Oh contextSupplier;
    public final Oh settingsSupplier;
    public final aN packageInfoSupplier;
    public final aN stringSupplier;
    public final aN dataSupplier;

    public ProxyInfoFactory(Oh contextSupplier, Oh settingsSupplier,
                              aN packageInfoSupplier,
                              aN stringSupplier,
                              aN dataSupplier) {
        this.contextSupplier = contextSupplier;
        this.settingsSupplier = settingsSupplier;
        this.packageInfoSupplier = packageInfoSupplier;
        this.stringSupplier = stringSupplier;
        this.dataSupplier = dataSupplier;
    }

    @Override
    public ProxyStateStore d() {
        // The suppliers are read in this fixed order on every call. A supplier that returns an
        // object of another type throws ClassCastException at its cast. A null result passes
        // through the cast unchanged.
        Context ctx = (Context) contextSupplier.d();
        a_2 settings = (a_2) settingsSupplier.d();
        PackageInfo pi = (PackageInfo) packageInfoSupplier.d();
        String str = (String) stringSupplier.d();
        d data = (d) dataSupplier.d();
        return new ProxyStateStore(ctx, settings, pi, str, data);
    }
}
