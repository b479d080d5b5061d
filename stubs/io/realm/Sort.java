// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

/** Sort order for findAllSorted and sort. */
public enum Sort {
    ASCENDING(true), DESCENDING(false);
    private final boolean ascending;
    Sort(boolean ascending) { this.ascending = ascending; }
    public boolean getValue() { return ascending; }
}
