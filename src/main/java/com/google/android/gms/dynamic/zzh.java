package com.google.android.gms.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Adapter that exposes a Fragment through the zzc interface. Every override forwards to the
 * wrapped fragment, and values crossing the boundary are wrapped or unwrapped with zze.
 */
public final class zzh extends zzc.zza {
    private Fragment a;

    private zzh(Fragment fragment) {
        this.a = fragment;
    }

    /**
     * Returns null rather than a wrapper for a null fragment, so d() and h() yield null when the
     * related fragment is absent.
     */
    public static zzh a(Fragment fragment) {
        if (fragment != null) {
            return new zzh(fragment);
        }
        return null;
    }

    @Override // com.google.android.gms.dynamic.zzc
    public zzd a() {
        return zze.a(a.p());
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void a(Intent intent) {
        a.a(intent);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void a(Intent intent, int i) {
        a.startActivityForResult(intent, i);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void a(zzd zzd) {
        // The unwrapped object is cast to View, so a zzd wrapping anything else throws
        // ClassCastException.
        View view = (View) zze.a(zzd);
        a.a(view);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void a(boolean z) {
        a.e(z);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public Bundle b() {
        return a.j();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void b(zzd zzd) {
        // Same View cast as a(zzd): a non-View payload throws ClassCastException.
        View view = (View) zze.a(zzd);
        a.b(view);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void b(boolean z) {
        a.f(z);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public int c() {
        return a.h();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void c(boolean z) {
        a.d(z);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public zzc d() {
        // Reuses the null-returning factory, so no wrapper is built around a missing fragment.
        return a(a.u());
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void d(boolean z) {
        a.g(z);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public zzd e() {
        return zze.a(a.q());
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean f() {
        return a.C();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public String g() {
        return a.i();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public zzc h() {
        return a(a.l());
    }

    @Override // com.google.android.gms.dynamic.zzc
    public int i() {
        return a.m();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean j() {
        return a.D();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public zzd k() {
        return zze.a(a.E());
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean l() {
        return a.v();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean m() {
        return a.w();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean n() {
        return a.B();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean o() {
        return a.y();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean p() {
        return a.x();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean q() {
        return a.z();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean r() {
        return a.A();
    }
}
