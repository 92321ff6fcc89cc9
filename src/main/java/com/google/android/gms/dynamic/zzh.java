/*
 * Adapts a support-library Fragment to the zzc.zza contract by forwarding each overridden call
 * straight to the one wrapped fragment. Instances come only from the static factory a(Fragment),
 * which returns null for a null fragment, so a live instance always holds a non-null fragment.
 * Activity, resources and view results are passed through zze.a before being returned, and
 * incoming zzd arguments go through zze.a and are cast to View. Parent and target fragments are
 * wrapped again through the same factory, so a missing one comes back as null rather than as an
 * empty wrapper.
 */
package com.google.android.gms.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public final class zzh extends zzc.zza {
    /**
     * The only state; set once by the private constructor and never reassigned, and every override
     * reads it.
     */
    private Fragment fragment;

    private zzh(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Null-in, null-out factory: callers get null instead of a wrapper around nothing, and d() and
     * h() rely on this to report an absent parent or target fragment.
     */
    public static zzh a(Fragment fragment) {
        if (fragment != null) {
            return new zzh(fragment);
        }
        return null;
    }

    @Override // com.google.android.gms.dynamic.zzc
    public zzd a() {
        return zze.a(fragment.getActivity());
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void a(Intent intent) {
        fragment.startActivity(intent);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void a(Intent intent, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void a(zzd viewWrapper) {
        // The cast requires the object obtained from viewWrapper through zze.a to be a View;
        // anything else throws ClassCastException before registration happens.
        View view = (View) zze.a(viewWrapper);
        fragment.registerForContextMenu(view);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void a(boolean hasMenu) {
        fragment.setHasOptionsMenu(hasMenu);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public Bundle b() {
        return fragment.getArguments();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void b(zzd viewWrapper) {
        // Same cast requirement as the registering method above; a non-View throws before
        // unregistering.
        View view = (View) zze.a(viewWrapper);
        fragment.unregisterForContextMenu(view);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void b(boolean menuVisible) {
        fragment.setMenuVisibility(menuVisible);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public int c() {
        return fragment.getId();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void c(boolean retain) {
        fragment.setRetainInstance(retain);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public zzc d() {
        // Goes back through the factory, so a fragment with no parent yields null here.
        return a(fragment.getParentFragment());
    }

    @Override // com.google.android.gms.dynamic.zzc
    public void d(boolean isVisibleToUser) {
        fragment.setUserVisibleHint(isVisibleToUser);
    }

    @Override // com.google.android.gms.dynamic.zzc
    public zzd e() {
        return zze.a(fragment.getResources());
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean f() {
        return fragment.getRetainInstance();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public String g() {
        return fragment.getTag();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public zzc h() {
        // Same as the parent lookup: no target fragment gives null, not a wrapper.
        return a(fragment.getTargetFragment());
    }

    @Override // com.google.android.gms.dynamic.zzc
    public int i() {
        return fragment.getTargetRequestCode();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean j() {
        return fragment.getUserVisibleHint();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public zzd k() {
        return zze.a(fragment.getView());
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean l() {
        return fragment.isAdded();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean m() {
        return fragment.isDetached();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean n() {
        return fragment.isHidden();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean o() {
        return fragment.isInLayout();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean p() {
        return fragment.isRemoving();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean q() {
        return fragment.isResumed();
    }

    @Override // com.google.android.gms.dynamic.zzc
    public boolean r() {
        return fragment.isVisible();
    }
}
