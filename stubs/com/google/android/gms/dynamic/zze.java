// Stand-in for Play Services' obfuscated com.google.android.gms.dynamic.zze (ObjectWrapper): wraps an object in a zzd and unwraps it.
package com.google.android.gms.dynamic;

public final class zze implements zzd {
    private final Object wrapped;

    private zze(Object wrapped) {
        this.wrapped = wrapped;
    }

    public static zzd a(Object object) {
        return new zze(object);
    }

    public static Object a(zzd wrapper) {
        return ((zze) wrapper).wrapped;
    }
}
