// Stand-in for Play Services' obfuscated com.google.android.gms.dynamic.zzc (IFragmentWrapper): the calls a wrapped Fragment answers.
package com.google.android.gms.dynamic;

import android.content.Intent;
import android.os.Bundle;

public interface zzc {
    zzd a();

    Bundle b();

    int c();

    zzc d();

    zzd e();

    boolean f();

    String g();

    zzc h();

    int i();

    boolean j();

    zzd k();

    boolean l();

    boolean m();

    boolean n();

    boolean o();

    boolean p();

    boolean q();

    boolean r();

    void a(Intent intent);

    void a(Intent intent, int requestCode);

    void a(zzd view);

    void b(zzd view);

    void a(boolean hasOptionsMenu);

    void b(boolean menuVisible);

    void c(boolean retainInstance);

    void d(boolean userVisibleHint);

    /** Base class of implementations (a Binder in the real library). */
    abstract class zza implements zzc {
    }
}
