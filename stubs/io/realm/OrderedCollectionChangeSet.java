// Stand-in for Realm Java's io.realm.OrderedCollectionChangeSet: what one commit changed in a result list.
package io.realm;

public interface OrderedCollectionChangeSet {
    /** Indices, in the list as it was before the change, of the rows that left it. */
    int[] getDeletions();
}
