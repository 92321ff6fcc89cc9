// Stand-in for Realm Java's io.realm.RealmObject: base class of stored classes (see Realm for the store).
package io.realm;

public abstract class RealmObject implements RealmModel {
    /** Removes this stored object; only inside a write transaction. */
    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
