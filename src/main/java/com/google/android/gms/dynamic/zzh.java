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
        return zze.a(a.getActivity());
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void a(Intent intent) {
        a.startActivity(intent);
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
        a.registerForContextMenu(view);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void a(boolean z) {
        a.setHasOptionsMenu(z);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public Bundle b() {
        return a.getArguments();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void b(zzd zzd) {
        // Same View cast as a(zzd): a non-View payload throws ClassCastException.
        View view = (View) zze.a(zzd);
        a.unregisterForContextMenu(view);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void b(boolean z) {
        a.setMenuVisibility(z);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public int c() {
        return a.getId();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void c(boolean z) {
        a.setRetainInstance(z);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public zzc d() {
        // Reuses the null-returning factory, so no wrapper is built around a missing fragment.
        return a(a.getParentFragment());
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void d(boolean z) {
        a.setUserVisibleHint(z);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public zzd e() {
        return zze.a(a.getResources());
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean f() {
        return a.getRetainInstance();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public String g() {
        return a.getTag();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public zzc h() {
        return a(a.getTargetFragment());
    }

    @Override // com.google.android.gms.dynamic.zzc
    public int i() {
        return a.getTargetRequestCode();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean j() {
        return a.getUserVisibleHint();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public zzd k() {
        return zze.a(a.getView());
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean l() {
        return a.isAdded();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean m() {
        return a.isDetached();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean n() {
        return a.isHidden();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean o() {
        return a.isInLayout();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean p() {
        return a.isRemoving();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean q() {
        return a.isResumed();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean r() {
        return a.isVisible();
    }
}
