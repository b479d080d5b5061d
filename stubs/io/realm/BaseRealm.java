// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

/** What Realm and DynamicRealm share: configuration and closing. */
public abstract class BaseRealm {
    final RealmConfiguration configuration;
    volatile boolean closed;

    BaseRealm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public boolean isClosed() {
        return closed;
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }
}
