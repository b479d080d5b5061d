// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

import java.io.Closeable;

/** What Realm and DynamicRealm share: configuration, transactions, closing. */
public abstract class BaseRealm implements Closeable {
    final RealmConfiguration configuration;
    volatile boolean closed;

    BaseRealm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public abstract void beginTransaction();

    public abstract void commitTransaction();

    public abstract void cancelTransaction();

    public abstract boolean isInTransaction();

    public abstract long getVersion();

    public abstract boolean isEmpty();

    public abstract void deleteAll();

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public String getPath() {
        return configuration.getPath();
    }

    public boolean isClosed() {
        return closed;
    }

    /** Results and lists read the latest commit on every access, so there is nothing to refresh. */
    public void refresh() {
        if (isInTransaction()) throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
    }

    public boolean isAutoRefresh() {
        return true;
    }

    public void setAutoRefresh(boolean autoRefresh) {
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }
}
