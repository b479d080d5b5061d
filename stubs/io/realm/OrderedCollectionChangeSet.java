// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

/** Indices deleted (old collection), inserted and changed (new collection), also as ranges. */
public interface OrderedCollectionChangeSet {
    int[] getDeletions();
    int[] getInsertions();
    int[] getChanges();
    Range[] getDeletionRanges();
    Range[] getInsertionRanges();
    Range[] getChangeRanges();

    /** A run of consecutive indices. */
    class Range {
        public final int startIndex;
        public final int length;
        public Range(int startIndex, int length) { this.startIndex = startIndex; this.length = length; }
        @Override public String toString() { return "startIndex: " + startIndex + ", length: " + length; }
    }
}
