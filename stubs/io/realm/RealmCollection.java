// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

import java.util.Collection;

/** A collection of stored objects that can be queried. */
public interface RealmCollection<E> extends Collection<E> {
    RealmQuery<E> where();
    boolean isValid();
    boolean isManaged();
    boolean isLoaded();
    boolean load();
    boolean deleteAllFromRealm();
}
