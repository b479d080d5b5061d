// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

import java.util.List;

/** An ordered collection of stored objects (RealmResults or RealmList). */
public interface OrderedRealmCollection<E> extends List<E>, RealmCollection<E> {
    E first();
    E first(E defaultValue);
    E last();
    E last(E defaultValue);
    RealmResults<E> sort(String fieldName);
    RealmResults<E> sort(String fieldName, Sort sortOrder);
    RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2);
    RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders);
    void deleteFromRealm(int location);
}
