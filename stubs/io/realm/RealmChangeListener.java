// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

/** Called on the registering thread's looper after a commit changed the watched Realm, object or collection. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
