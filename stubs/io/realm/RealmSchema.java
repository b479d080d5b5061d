// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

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

    public Set<RealmObjectSchema> getAll() {
        Set<RealmObjectSchema> out = new LinkedHashSet<>();
        for (DynamicRealm.DynClass c : realm.state.classes.values()) out.add(new RealmObjectSchema(realm.state, c));
        return out;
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

    public RealmObjectSchema rename(String oldClassName, String newClassName) {
        realm.state.checkWrite();
        DynamicRealm.DynClass c = realm.state.classes.remove(oldClassName);
        if (c == null) throw new IllegalArgumentException(oldClassName + " doesn't exist in this Realm.");
        if (realm.state.classes.containsKey(newClassName)) throw new IllegalArgumentException(newClassName + " already exists.");
        c.name = newClassName;
        c.javaClass = "";
        realm.state.classes.put(newClassName, c);
        for (DynamicRealm.DynClass other : realm.state.classes.values()) {
            for (Map.Entry<String, String> f : other.fields.entrySet()) {
                if (f.getValue().endsWith(":" + oldClassName)) f.setValue(f.getValue().replace(":" + oldClassName, ":" + newClassName));
            }
        }
        realm.state.version++;
        return new RealmObjectSchema(realm.state, c);
    }
}
