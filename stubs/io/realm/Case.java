// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

/** String comparison mode for queries. */
public enum Case {
    SENSITIVE(true), INSENSITIVE(false);
    private final boolean sensitive;
    Case(boolean sensitive) { this.sensitive = sensitive; }
    public boolean getValue() { return sensitive; }
}
