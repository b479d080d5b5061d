// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A query over a class, a RealmResults or a RealmList. Conditions are joined by AND; or() starts
 * another alternative of the current group; beginGroup()/endGroup() nest. A field path through
 * links ("documents.title") holds when any linked object matches.
 */
public class RealmQuery<E> {
    final BaseRealm realm;
    final RealmStore store;
    final DynamicRealm.State dynamic;
    final Supplier<List<E>> source;

    private static final class Group {
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<>());
        }
    }

    private final Deque<Group> groups = new ArrayDeque<>();

    RealmQuery(BaseRealm realm, RealmStore store, DynamicRealm.State dynamic, Supplier<List<E>> source) {
        this.realm = realm;
        this.store = store;
        this.dynamic = dynamic;
        this.source = source;
        groups.push(new Group());
    }

    // ----- building -----

    private RealmQuery<E> add(Predicate<Object> p) {
        List<List<Predicate<Object>>> alts = groups.peek().alternatives;
        alts.get(alts.size() - 1).add(p);
        return this;
    }

    private static Predicate<Object> freeze(Group g) {
        List<List<Predicate<Object>>> alts = new ArrayList<>();
        for (List<Predicate<Object>> a : g.alternatives) alts.add(new ArrayList<>(a));
        return o -> {
            for (List<Predicate<Object>> a : alts) {
                boolean all = true;
                for (Predicate<Object> c : a) {
                    if (!c.test(o)) {
                        all = false;
                        break;
                    }
                }
                if (all) return true;
            }
            return false;
        };
    }

    /** The values a path reaches from one object (null for a missing single link). */
    static void values(Object obj, String[] path, int i, List<Object> out) {
        Object v = RealmStore.fieldValue(obj, path[i]);
        if (i == path.length - 1) {
            out.add(v);
        } else if (v instanceof List) {
            for (Object e : new ArrayList<>((List<?>) v)) values(e, path, i + 1, out);
        } else if (v == null) {
            out.add(null);
        } else {
            values(v, path, i + 1, out);
        }
    }

    private RealmQuery<E> any(String fieldName, Predicate<Object> test) {
        if (fieldName == null || fieldName.isEmpty()) throw new IllegalArgumentException("Non-empty 'fieldname' required.");
        // Field names are looked up only when the condition runs against an object, so a wrong
        // name over an empty source never throws; Realm checks the name when the condition is
        // added and throws IllegalArgumentException there.
        String[] path = fieldName.split("\\.");
        return add(o -> {
            List<Object> vs = new ArrayList<>();
            values(o, path, 0, vs);
            for (Object v : vs) if (test.test(v)) return true;
            return false;
        });
    }

    static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Float || a instanceof Double || b instanceof Float || b instanceof Double) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Boolean && b instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        throw new IllegalArgumentException("Cannot compare " + a + " with " + b);
    }

    private static boolean same(Object v, Object value) {
        if (v == null || value == null) return v == value;
        if (v.getClass() != value.getClass() && !(v instanceof Number && value instanceof Number) && !(v instanceof Date && value instanceof Date)) return false;
        return compare(v, value) == 0;
    }

    private static boolean sameText(Object v, String value, Case casing) {
        if (v == null || value == null) return v == value;
        // A text condition on a field of another type is simply false here, while Realm throws
        // IllegalArgumentException for the type mismatch when the condition is added.
        if (!(v instanceof String)) return false;
        return casing == Case.INSENSITIVE ? ((String) v).equalsIgnoreCase(value) : v.equals(value);
    }

    private static String fold(String s, Case casing) {
        // Case.INSENSITIVE folds all of Unicode here, in this method and in equalsIgnoreCase
        // above; Realm's case-insensitive matching covers only Latin-1 characters.
        return casing == Case.INSENSITIVE ? s.toLowerCase(Locale.ROOT) : s;
    }

    private RealmQuery<E> order(String fieldName, Object value, Predicate<Integer> test) {
        if (value == null) throw new IllegalArgumentException("Non-null value required.");
        // A date order condition on a string or boolean field is simply false here, where Realm
        // rejects the field type when the condition is added.
        return any(fieldName, v -> v != null && !(v instanceof String) && !(v instanceof Boolean) && test.test(compare(v, value)));
    }

    // ----- groups -----

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new UnsupportedOperationException("Missing beginGroup() before endGroup()");
        Group g = groups.pop();
        return add(freeze(g));
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    // ----- conditions -----

    public RealmQuery<E> equalTo(String fieldName, String value) { return equalTo(fieldName, value, Case.SENSITIVE); }
    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) { return any(fieldName, v -> sameText(v, value, casing)); }
    public RealmQuery<E> equalTo(String fieldName, Integer value) { return any(fieldName, v -> same(v, value)); }

    public RealmQuery<E> notEqualTo(String fieldName, String value) { return notEqualTo(fieldName, value, Case.SENSITIVE); }
    public RealmQuery<E> notEqualTo(String fieldName, String value, Case casing) { return any(fieldName, v -> !sameText(v, value, casing)); }
    public RealmQuery<E> notEqualTo(String fieldName, Integer value) { return any(fieldName, v -> !same(v, value)); }

    public RealmQuery<E> lessThan(String fieldName, Date value) { return order(fieldName, value, c -> c < 0); }

    public RealmQuery<E> contains(String fieldName, String value) { return contains(fieldName, value, Case.SENSITIVE); }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        if (value == null) throw new IllegalArgumentException("Non-null 'value' required.");
        return any(fieldName, v -> v instanceof String && fold((String) v, casing).contains(fold(value, casing)));
    }

    // ----- running -----

    private Predicate<Object> predicate() {
        if (groups.size() != 1) throw new UnsupportedOperationException("Missing endGroup() after beginGroup()");
        return freeze(groups.peek());
    }

    /**
     * Neither a closed Realm nor the calling thread is checked here; Realm throws
     * IllegalStateException in both cases.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, store, dynamic, source, predicate(), null, null);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAllSorted(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> findAllSorted(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        return new RealmResults<>(realm, store, dynamic, source, predicate(), fieldNames, sortOrders);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }
}
