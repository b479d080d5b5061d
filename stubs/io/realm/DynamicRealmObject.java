// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/** One row of a DynamicRealm, read and written by field name. */
public class DynamicRealmObject extends RealmObject {
    DynamicRealm.State state;
    DynamicRealm.DynClass cls;
    final long row;
    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    DynamicRealmObject(DynamicRealm.State state, DynamicRealm.DynClass cls, long row) {
        this.state = state;
        this.cls = cls;
        this.row = row;
    }

    private void checkField(String fieldName) {
        if (!cls.fields.containsKey(fieldName)) throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName);
    }

    Object rawValue(String fieldName) {
        checkField(fieldName);
        return values.get(fieldName);
    }

    public String getString(String fieldName) { return (String) rawValue(fieldName); }

    @SuppressWarnings("unchecked")
    public RealmList<DynamicRealmObject> getList(String fieldName) {
        Object v = rawValue(fieldName);
        if (!(v instanceof RealmList)) throw new IllegalArgumentException("Field '" + fieldName + "' is not a list");
        return (RealmList<DynamicRealmObject>) v;
    }

    /** Sets a field, converting the value to the field's type. */
    @SuppressWarnings("unchecked")
    public void set(String fieldName, Object value) {
        checkField(fieldName);
        state.checkWrite();
        String kind = cls.kindOf(fieldName);
        Object v = value;
        if (v != null) {
            switch (kind) {
                case "string": v = String.valueOf(v); break;
                case "int": v = v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v)); break;
                case "bool": v = v instanceof Boolean ? v : Boolean.parseBoolean(String.valueOf(v)); break;
                case "float":
                case "double": v = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v)); break;
                case "date": if (!(v instanceof Date)) throw new IllegalArgumentException("Field '" + fieldName + "' takes a Date"); break;
                case "binary": if (!(v instanceof byte[])) throw new IllegalArgumentException("Field '" + fieldName + "' takes a byte[]"); break;
                case "object":
                    if (!(v instanceof DynamicRealmObject) || !((DynamicRealmObject) v).cls.name.equals(cls.targetOf(fieldName))) {
                        throw new IllegalArgumentException("Type of object is wrong for field '" + fieldName + "': expected " + cls.targetOf(fieldName));
                    }
                    break;
                case "list": {
                    RealmList<DynamicRealmObject> list = getList(fieldName);
                    List<DynamicRealmObject> elements = new ArrayList<>((List<DynamicRealmObject>) v);
                    list.items.clear();
                    list.items.addAll(elements);
                    state.version++;
                    return;
                }
                default: break;
            }
        } else if (cls.required.contains(fieldName) || "list".equals(kind)) {
            throw new IllegalArgumentException("Trying to set a non-nullable field '" + fieldName + "' to null.");
        }
        values.put(fieldName, v);
        state.version++;
    }

    public void setBoolean(String fieldName, boolean value) { set(fieldName, value); }
    public void setString(String fieldName, String value) { set(fieldName, value); }

    @Override public String toString() {
        return cls.name + values;
    }
}
