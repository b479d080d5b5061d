// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

/**
 * Base class of the stored model classes. A managed object is the one instance the store keeps for
 * its row (and primary key); its fields are read and written by reflection.
 */
public abstract class RealmObject implements RealmModel {
    transient RealmStore realmStore;
    transient long realmRow;
    transient boolean realmDeleted;

    public void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public final boolean isValid() {
        return isValid(this);
    }

    public final boolean isManaged() {
        return isManaged(this);
    }

    /**
     * Always true here, whereas in Realm an object from findFirstAsync() reports false until its
     * query has run.
     */
    public final boolean isLoaded() {
        return true;
    }

    public final boolean load() {
        return true;
    }

    @SuppressWarnings("unchecked")
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        addChangeListener((E) this, listener);
    }

    @SuppressWarnings("unchecked")
    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        removeChangeListener((E) this, listener);
    }

    public final void removeAllChangeListeners() {
        removeAllChangeListeners(this);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        RealmObject o = asObject(object);
        if (o.realmStore == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        if (o.realmDeleted) throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        o.realmStore.delete(o);
    }

    public static <E extends RealmModel> boolean isValid(E object) {
        RealmObject o = asObject(object);
        return o.realmStore == null || (!o.realmDeleted && !o.realmStore.closed);
    }

    public static <E extends RealmModel> boolean isManaged(E object) {
        if (object instanceof DynamicRealmObject) return true;
        return asObject(object).realmStore != null;
    }

    public static <E extends RealmModel> void addChangeListener(E object, RealmChangeListener<E> listener) {
        RealmObject o = asObject(object);
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (o.realmStore == null) throw new IllegalArgumentException("Cannot add listener from this unmanaged RealmObject (created outside of Realm)");
        o.realmStore.addListener(o, listener);
    }

    /**
     * A null listener is handed to removeListener as in removeAllChangeListeners, and an unmanaged
     * object is ignored here; Realm throws IllegalArgumentException for both.
     */
    public static <E extends RealmModel> void removeChangeListener(E object, RealmChangeListener<E> listener) {
        RealmObject o = asObject(object);
        if (o.realmStore != null) o.realmStore.removeListener(o, listener);
    }

    public static <E extends RealmModel> void removeAllChangeListeners(E object) {
        RealmObject o = asObject(object);
        if (o.realmStore != null) o.realmStore.removeListener(o, null);
    }

    private static RealmObject asObject(Object object) {
        if (object == null) throw new IllegalArgumentException("Object should not be null");
        if (!(object instanceof RealmObject)) throw new IllegalArgumentException("Only subclasses of RealmObject are supported: " + object.getClass());
        return (RealmObject) object;
    }
}
