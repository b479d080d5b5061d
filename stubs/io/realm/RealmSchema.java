// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

/** The editable class list of a DynamicRealm. */
public class RealmSchema {
    private final DynamicRealm realm;

    RealmSchema(DynamicRealm realm) {
        this.realm = realm;
    }

    public RealmObjectSchema get(String className) {
        DynamicRealm.DynClass c = realm.state.classes.get(className);
        return c == null ? null : new RealmObjectSchema(realm.state, c);
    }

    public RealmObjectSchema create(String className) {
        if (className == null || className.isEmpty()) throw new IllegalArgumentException("Null or empty class names are not allowed");
        if (realm.state.classes.containsKey(className)) throw new IllegalArgumentException("Class already exists: " + className);
        realm.state.checkWrite();
        DynamicRealm.DynClass c = new DynamicRealm.DynClass(className);
        realm.state.classes.put(className, c);
        realm.state.version++;
        return new RealmObjectSchema(realm.state, c);
    }

    public boolean contains(String className) {
        return realm.state.classes.containsKey(className);
    }

    public void remove(String className) {
        realm.state.checkWrite();
        if (realm.state.classes.remove(className) == null) throw new IllegalArgumentException("Cannot remove class because it is not in this Realm: " + className);
        realm.state.version++;
    }
}
