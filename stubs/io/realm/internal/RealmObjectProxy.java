// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy, the interface of generated proxy classes.
// This store keeps the app's own objects, so no object ever implements it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
