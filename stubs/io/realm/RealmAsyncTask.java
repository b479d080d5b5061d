// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

/** Handle of an asynchronous transaction. */
public interface RealmAsyncTask {
    void cancel();
    boolean isCancelled();
}
