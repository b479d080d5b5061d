// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

import java.io.File;

/**
 * Where a store lives (directory + file name), its schema version and the migration that upgrades
 * an older store. The store file holds the objects as JSON together with the schema version.
 */
public class RealmConfiguration {
    private static final String DEFAULT_REALM_NAME = "default.realm";

    private final File directory;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder b) {
        this.directory = b.directory;
        this.schemaVersion = b.schemaVersion;
        this.migration = b.migration;
    }

    public String getPath() { return new File(directory, DEFAULT_REALM_NAME).getAbsolutePath(); }
    public long getSchemaVersion() { return schemaVersion; }
    public RealmMigration getMigration() { return migration; }

    @Override public String toString() { return "RealmConfiguration(" + getPath() + ", v" + schemaVersion + ")"; }

    public static class Builder {
        private File directory;
        private long schemaVersion = 0;
        private RealmMigration migration;

        public Builder() {
            if (Realm.applicationDirectory == null) {
                throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
            }
            directory = Realm.applicationDirectory;
        }

        public Builder directory(File directory) {
            if (directory == null) throw new IllegalArgumentException("Non-null 'dir' required.");
            if (directory.isFile()) throw new IllegalArgumentException("'dir' is a file, not a directory: " + directory);
            if (!directory.exists() && !directory.mkdirs()) throw new IllegalArgumentException("Could not create the specified directory: " + directory);
            this.directory = directory;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) throw new IllegalArgumentException("A non-null migration must be provided");
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() { return new RealmConfiguration(this); }
    }
}
