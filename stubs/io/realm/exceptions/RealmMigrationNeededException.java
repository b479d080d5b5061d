// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm.exceptions;

/** The stored schema version is older than the configuration's and no migration was given. */
public class RealmMigrationNeededException extends RuntimeException {
    private final String path;
    public RealmMigrationNeededException(String path, String message) { super(message); this.path = path; }
    public String getPath() { return path; }
}
