// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.List;
import java.util.NoSuchElementException;

import android.os.Looper;

/**
 * A list field of a model class. Unmanaged it is a plain list; managed (held by a stored object)
 * adding an unmanaged object copies it into the store (updating the row with its primary key),
 * changes need a write transaction, and deleting an object from the store removes it here.
 */
public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final List<E> items = new ArrayList<>();
    RealmStore store;
    Object owner;
    String fieldName;
    DynamicRealm.State dynamic;
    /** What each looper thread still sees while it has not taken in the commit that changed this list. */
    private final Map<Looper, List<E>> views = new HashMap<>();
    private final Map<Looper, Long> viewAt = new HashMap<>();

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        if (objects == null) throw new IllegalArgumentException("The objects argument cannot be null");
        for (E o : objects) items.add(o);
    }

    private Object lock() {
        return store != null ? store : dynamic != null ? dynamic : this;
    }

    @SuppressWarnings("unchecked")
    private E admit(E element) {
        if (store != null) return (E) store.adopt(element);
        if (dynamic != null) {
            if (!(element instanceof DynamicRealmObject)) throw new IllegalArgumentException("Only DynamicRealmObjects can be added to a dynamic list");
            dynamic.version++;
        }
        return element;
    }

    /** The elements as the calling thread sees them (see RealmStore.seenOf). */
    private List<E> visible() {
        if (store == null || views.isEmpty()) return items;
        Looper me = Looper.myLooper();
        // Threads without a looper, and looper threads not in store.loopers(), read the live list,
        // including other threads' changes before they commit, whereas in Realm each thread keeps
        // its own version until it refreshes or begins a transaction.
        if (me == null || store.inTransaction()) return items;
        List<E> view = views.get(me);
        if (view == null) return items;
        if (store.seenOf(me) > viewAt.get(me)) {
            views.remove(me);
            viewAt.remove(me);
            return items;
        }
        return view;
    }

    /** The elements to change: first keeps the committed contents for looper threads that have not seen the change. */
    List<E> mutable() {
        if (store == null) return items;
        Looper me = Looper.myLooper();
        for (Looper l : store.loopers()) {
            if (l == me) continue;
            Long at = viewAt.get(l);
            if (at == null || store.seenOf(l) > at) {
                views.put(l, new ArrayList<>(items));
                viewAt.put(l, store.commits);
            }
        }
        return items;
    }

    private void changed() {
        if (store != null) store.version++;
        if (dynamic != null) dynamic.version++;
    }

    // ----- List -----

    @Override public void add(int location, E object) {
        synchronized (lock()) {
            E e = admit(object);
            mutable().add(location, e);
            changed();
        }
    }

    @Override public boolean add(E object) {
        add(size(), object);
        return true;
    }

    @Override public E set(int location, E object) {
        synchronized (lock()) {
            E e = admit(object);
            E old = mutable().set(location, e);
            changed();
            return old;
        }
    }

    public void move(int oldPos, int newPos) {
        synchronized (lock()) {
            if (store != null) store.checkWrite();
            E e = mutable().remove(oldPos);
            items.add(newPos, e);
            changed();
        }
    }

    @Override public E remove(int location) {
        synchronized (lock()) {
            if (store != null) store.checkWrite();
            E old = mutable().remove(location);
            changed();
            return old;
        }
    }

    @Override public boolean remove(Object object) {
        synchronized (lock()) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == object || (items.get(i) != null && items.get(i).equals(object))) {
                    remove(i);
                    return true;
                }
            }
            return false;
        }
    }

    @Override public boolean removeAll(Collection<?> collection) {
        synchronized (lock()) {
            boolean any = false;
            for (Object o : new ArrayList<>(collection)) while (remove(o)) any = true;
            return any;
        }
    }

    @Override public void clear() {
        synchronized (lock()) {
            if (store != null) store.checkWrite();
            mutable().clear();
            changed();
        }
    }

    @Override public E get(int location) {
        synchronized (lock()) {
            return visible().get(location);
        }
    }

    @Override public int size() {
        synchronized (lock()) {
            return visible().size();
        }
    }

    @Override public boolean contains(Object object) {
        synchronized (lock()) {
            for (E e : visible()) if (e == object || (e != null && e.equals(object))) return true;
            return false;
        }
    }

    List<E> copy() {
        synchronized (lock()) {
            return new ArrayList<>(visible());
        }
    }

    /** Walks a snapshot; remove() takes the element just returned out of the list. */
    @Override public Iterator<E> iterator() {
        List<E> snapshot = copy();
        return new Iterator<E>() {
            int next;
            E last;
            boolean canRemove;

            @Override public boolean hasNext() { return next < snapshot.size(); }

            @Override public E next() {
                if (next >= snapshot.size()) throw new NoSuchElementException();
                last = snapshot.get(next++);
                canRemove = true;
                return last;
            }

            @Override public void remove() {
                if (!canRemove) throw new IllegalStateException();
                canRemove = false;
                synchronized (lock()) {
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i) == last) {
                            RealmList.this.remove(i);
                            return;
                        }
                    }
                }
            }
        };
    }

    // ----- RealmCollection -----

    @Override public boolean isManaged() {
        return store != null || dynamic != null;
    }

    @Override public boolean isValid() {
        if (store != null) return !store.closed && !(owner instanceof RealmObject && ((RealmObject) owner).realmDeleted);
        return true;
    }

    @Override public boolean isLoaded() { return true; }
    @Override public boolean load() { return true; }

    private void checkManaged() {
        if (!isManaged()) throw new UnsupportedOperationException("This method is only available in managed mode.");
    }

    @Override public RealmQuery<E> where() {
        checkManaged();
        return new RealmQuery<>(null, store, dynamic, this::copy);
    }

    @Override public boolean deleteAllFromRealm() {
        checkManaged();
        List<E> all = copy();
        for (E e : all) RealmObject.deleteFromRealm((RealmModel) e);
        return !all.isEmpty();
    }

    // ----- OrderedRealmCollection -----

    @Override public E first() {
        List<E> c = copy();
        if (c.isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return c.get(0);
    }

    @Override public E first(E defaultValue) {
        List<E> c = copy();
        return c.isEmpty() ? defaultValue : c.get(0);
    }

    @Override public E last() {
        List<E> c = copy();
        if (c.isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return c.get(c.size() - 1);
    }

    @Override public E last(E defaultValue) {
        List<E> c = copy();
        return c.isEmpty() ? defaultValue : c.get(c.size() - 1);
    }

    @Override public RealmResults<E> sort(String fieldName) { return sort(new String[]{fieldName}, new Sort[]{Sort.ASCENDING}); }
    @Override public RealmResults<E> sort(String fieldName, Sort sortOrder) { return sort(new String[]{fieldName}, new Sort[]{sortOrder}); }

    @Override public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    @Override public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        checkManaged();
        return new RealmResults<>(null, store, dynamic, this::copy, null, fieldNames, sortOrders);
    }

    @Override public void deleteFromRealm(int location) {
        checkManaged();
        RealmObject.deleteFromRealm((RealmModel) get(location));
    }

    // ----- change listeners -----

    private void checkListenable() {
        if (store == null) throw new IllegalStateException("Listeners can only be used on managed lists.");
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        checkListenable();
        store.addListener(this, listener);
    }

    public void addChangeListener(RealmChangeListener<RealmList<E>> listener) {
        checkListenable();
        store.addListener(this, listener);
    }

    /**
     * In both removeChangeListener overloads, a null listener is handed on to store.removeListener
     * just as removeAllChangeListeners does, whereas Realm rejects a null listener with
     * IllegalArgumentException.
     */
    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        if (store != null) store.removeListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmList<E>> listener) {
        if (store != null) store.removeListener(this, listener);
    }

    public void removeAllChangeListeners() {
        if (store != null) store.removeListener(this, null);
    }

    @Override public boolean equals(Object o) { return this == o; }
    @Override public int hashCode() { return System.identityHashCode(this); }
}
