// Stand-in for Play Services' obfuscated com.google.android.gms.dynamic.zzd (IObjectWrapper): an opaque handle on an object.
package com.google.android.gms.dynamic;

public interface zzd {
}
