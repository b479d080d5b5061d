// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.reactivex.Observable;
import io.realm.rx.CollectionChange;

/**
 * Live results of a query: evaluated again whenever the store has changed since the last read
 * (and on every read inside the reading thread's own write transaction); on the looper thread that
 * made them, only once that thread has taken in the commit (right before its listeners run).
 * Iterators walk a snapshot, so deleting while iterating is safe.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final BaseRealm realm;
    final RealmStore store;
    final DynamicRealm.State dynamic;
    private final Supplier<List<E>> source;
    private final Predicate<Object> predicate;
    private final String[] sortFields;
    private final Sort[] sortOrders;
    /** The looper thread that made these results: there they change only when it takes in a commit. */
    private final Looper owner = Looper.myLooper();
    private List<E> cache;
    private long cacheVersion = Long.MIN_VALUE;
    private boolean cacheOwnerView;

    RealmResults(BaseRealm realm, RealmStore store, DynamicRealm.State dynamic, Supplier<List<E>> source,
                 Predicate<Object> predicate, String[] sortFields, Sort[] sortOrders) {
        this.realm = realm;
        this.store = store;
        this.dynamic = dynamic;
        this.source = source;
        this.predicate = predicate;
        this.sortFields = sortFields;
        this.sortOrders = sortOrders;
    }

    private Object lock() {
        return store != null ? store : dynamic != null ? dynamic : this;
    }

    List<E> current() {
        synchronized (lock()) {
            boolean writing = store != null && store.inTransaction();
            boolean ownerView = store != null && !writing && owner != null && Looper.myLooper() == owner;
            // On a thread without a looper (owner null) the results follow every commit at once;
            // Realm on such a thread stays at its read version until refresh() or a write
            // transaction.
            long v = ownerView ? store.seenOf(owner) : store != null ? store.version : dynamic != null ? dynamic.version : Long.MIN_VALUE + 1;
            if (cache == null || v != cacheVersion || ownerView != cacheOwnerView || writing) {
                List<E> out = new ArrayList<>();
                for (E e : source.get()) {
                    if (e instanceof RealmObject && ((RealmObject) e).realmDeleted) continue;
                    if (predicate == null || predicate.test(e)) out.add(e);
                }
                if (sortFields != null) out.sort(comparator(sortFields, sortOrders));
                cache = out;
                cacheVersion = v;
                cacheOwnerView = ownerView;
            }
            return cache;
        }
    }

    static <E> Comparator<E> comparator(String[] fields, Sort[] orders) {
        return (a, b) -> {
            for (int i = 0; i < fields.length; i++) {
                Object x = sortValue(a, fields[i]);
                Object y = sortValue(b, fields[i]);
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : RealmQuery.compare(x, y);
                if (c != 0) return orders[i] == Sort.DESCENDING ? -c : c;
            }
            return 0;
        };
    }

    private static Object sortValue(Object o, String path) {
        List<Object> vs = new ArrayList<>();
        RealmQuery.values(o, path.split("\\."), 0, vs);
        return vs.isEmpty() ? null : vs.get(0);
    }

    /**
     * Only a closed Realm is checked; Realm also throws IllegalStateException when results are
     * read from a thread other than the one that made them.
     */
    private void checkValid() {
        if (realm != null && realm.isClosed()) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    // ----- List -----

    @Override public E get(int location) {
        checkValid();
        return current().get(location);
    }

    @Override public int size() {
        checkValid();
        return current().size();
    }

    @Override public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(current())).iterator();
    }

    @Override public boolean contains(Object object) {
        for (E e : current()) if (e == object) return true;
        return false;
    }

    // ----- RealmCollection -----

    @Override public RealmQuery<E> where() {
        checkValid();
        return new RealmQuery<>(realm, store, dynamic, this::current);
    }

    @Override public boolean isValid() {
        return realm == null || !realm.isClosed();
    }

    @Override public boolean isManaged() { return true; }
    @Override public boolean isLoaded() { return true; }
    @Override public boolean load() { return true; }

    @Override public boolean deleteAllFromRealm() {
        List<E> all = new ArrayList<>(current());
        for (E e : all) RealmObject.deleteFromRealm((RealmModel) e);
        return !all.isEmpty();
    }

    // ----- OrderedRealmCollection -----

    @Override public E first() {
        List<E> c = current();
        if (c.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return c.get(0);
    }

    @Override public E first(E defaultValue) {
        List<E> c = current();
        return c.isEmpty() ? defaultValue : c.get(0);
    }

    @Override public E last() {
        List<E> c = current();
        if (c.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return c.get(c.size() - 1);
    }

    @Override public E last(E defaultValue) {
        List<E> c = current();
        return c.isEmpty() ? defaultValue : c.get(c.size() - 1);
    }

    @Override public RealmResults<E> sort(String fieldName) { return sort(new String[]{fieldName}, new Sort[]{Sort.ASCENDING}); }
    @Override public RealmResults<E> sort(String fieldName, Sort sortOrder) { return sort(new String[]{fieldName}, new Sort[]{sortOrder}); }

    @Override public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    @Override public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        return new RealmResults<>(realm, store, dynamic, this::current, null, fieldNames, sortOrders);
    }

    @Override public void deleteFromRealm(int location) {
        RealmObject.deleteFromRealm((RealmModel) get(location));
    }

    // ----- change listeners -----

    private void checkListenable() {
        // Results of a DynamicRealm are refused here, whereas Realm lets them take change
        // listeners too.
        if (store == null) throw new IllegalStateException("Listeners are only available on a typed Realm.");
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        checkListenable();
        store.addListener(this, listener);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        checkListenable();
        store.addListener(this, listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (store != null) store.removeListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (store != null) store.removeListener(this, listener);
    }

    public void removeAllChangeListeners() {
        if (store != null) store.removeListener(this, null);
    }

    /** Emits the results with a null change set at once, then with each change set. */
    public Observable<CollectionChange<RealmResults<E>>> asChangesetObservable() {
        checkListenable();
        return Observable.create(emitter -> {
            OrderedRealmCollectionChangeListener<RealmResults<E>> listener = (results, changes) -> {
                if (!emitter.isDisposed()) emitter.onNext(new CollectionChange<>(results, changes));
            };
            addChangeListener(listener);
            emitter.setCancellable(() -> removeChangeListener(listener));
            emitter.onNext(new CollectionChange<>(this, null));
        });
    }

    @Override public boolean equals(Object o) { return this == o; }
    @Override public int hashCode() { return System.identityHashCode(this); }
}
