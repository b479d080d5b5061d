// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm.rx;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollection;

/** A collection together with the change set that produced it (null for the first emission). */
public class CollectionChange<E extends OrderedRealmCollection> {
    private final E collection;
    private final OrderedCollectionChangeSet changeset;
    public CollectionChange(E collection, OrderedCollectionChangeSet changeset) { this.collection = collection; this.changeset = changeset; }
    public E getCollection() { return collection; }
    public OrderedCollectionChangeSet getChangeset() { return changeset; }
}
