/*
 * Defines a class with a single int field and one shared default instance, created in the static
 * block and registered with QK. x dispatches on an ordinal of its type argument. Depending on the
 * ordinal it returns a byte 1, an rL built from the default instance with an empty string, a new
 * instance, a new HI, the default instance, or a PK created once and cached. Ordinal 1 and unknown
 * ordinals throw.
 */
package com.google.android.gms.internal.ads;

public final class II extends QK {
    private static final II zzb;
    private static volatile nL zzc;
    /**
     * The only instance state; it starts at 0, B reads it and E writes it.
     */
    private int zza = 0;

    static {
        II proto = new II();
        zzb = proto;
        QK.v(II.class, proto);
    }

    public static HI C() {
        // Casts the default instance's r() result to HI.
        return (HI) zzb.r();
    }

    public static II D() {
        return zzb;
    }

    public final int B() {
        return zza;
    }

    public final void E(int value) {
        zza = value;
    }

    @Override
    public final Object x(int type, QK proto) {
        switch (enums.EnumOrdinals.ordinal(type)) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 1:
            default:
                // throw null raises a NullPointerException.
                throw null;
            case 2:
                Object[] objects = {""};
                return new rL(zzb, "", objects);
            case 3:
                return new II();
            case 4:
                return new HI(zzb);
            case 5:
                return zzb;
            case 6:
                nL parser1 = zzc;
                if (parser1 == null) {
                    // Double-checked locking: the volatile field is rechecked under the class
                    // lock, so concurrent callers share one PK.
                    synchronized (II.class) {
                        nL parser2 = zzc;
                        if (parser2 == null) {
                            parser2 = new PK(zzb);
                            zzc = parser2;
                        }
                        parser1 = parser2;
                    }
                }
                return parser1;
        }
    }
}
