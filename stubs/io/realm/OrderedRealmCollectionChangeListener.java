// Stand-in for Realm Java's io.realm.OrderedRealmCollectionChangeListener: told when a live result list changes.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T collection, OrderedCollectionChangeSet changeSet);
}
