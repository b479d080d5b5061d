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
    boolean deleted;

    DynamicRealmObject(DynamicRealm.State state, DynamicRealm.DynClass cls, long row) {
        this.state = state;
        this.cls = cls;
        this.row = row;
    }

    void rebind(DynamicRealm.State s) {
        state = s;
        for (Object v : values.values()) if (v instanceof RealmList) ((RealmList<?>) v).dynamic = s;
    }

    private void checkField(String fieldName) {
        if (deleted) throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted?");
        if (!cls.fields.containsKey(fieldName)) throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName);
    }

    Object rawValue(String fieldName) {
        checkField(fieldName);
        return values.get(fieldName);
    }

    public String getType() { return cls.name; }

    public String[] getFieldNames() { return cls.fields.keySet().toArray(new String[0]); }

    public boolean hasField(String fieldName) { return cls.fields.containsKey(fieldName); }

    public boolean isNull(String fieldName) { return rawValue(fieldName) == null; }

    @SuppressWarnings("unchecked")
    public <E> E get(String fieldName) {
        Object v = rawValue(fieldName);
        String kind = cls.kindOf(fieldName);
        if ("int".equals(kind) && v != null) return (E) v;
        return (E) v;
    }

    private Number number(String fieldName) {
        Object v = rawValue(fieldName);
        if (v == null) throw new IllegalStateException("Field '" + fieldName + "' is null");
        if (!(v instanceof Number)) throw new IllegalArgumentException("Field '" + fieldName + "' is not a number");
        return (Number) v;
    }

    public boolean getBoolean(String fieldName) {
        Object v = rawValue(fieldName);
        if (v == null) throw new IllegalStateException("Field '" + fieldName + "' is null");
        return (Boolean) v;
    }

    public int getInt(String fieldName) { return number(fieldName).intValue(); }
    public short getShort(String fieldName) { return number(fieldName).shortValue(); }
    public long getLong(String fieldName) { return number(fieldName).longValue(); }
    public byte getByte(String fieldName) { return number(fieldName).byteValue(); }
    public float getFloat(String fieldName) { return number(fieldName).floatValue(); }
    public double getDouble(String fieldName) { return number(fieldName).doubleValue(); }
    public byte[] getBlob(String fieldName) { return (byte[]) rawValue(fieldName); }
    public String getString(String fieldName) { return (String) rawValue(fieldName); }
    public Date getDate(String fieldName) { return (Date) rawValue(fieldName); }
    public DynamicRealmObject getObject(String fieldName) { return (DynamicRealmObject) rawValue(fieldName); }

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
    public void setShort(String fieldName, short value) { set(fieldName, value); }
    public void setInt(String fieldName, int value) { set(fieldName, value); }
    public void setLong(String fieldName, long value) { set(fieldName, value); }
    public void setByte(String fieldName, byte value) { set(fieldName, value); }
    public void setFloat(String fieldName, float value) { set(fieldName, value); }
    public void setDouble(String fieldName, double value) { set(fieldName, value); }
    public void setString(String fieldName, String value) { set(fieldName, value); }
    public void setBlob(String fieldName, byte[] value) { set(fieldName, value); }
    public void setDate(String fieldName, Date value) { set(fieldName, value); }
    public void setObject(String fieldName, DynamicRealmObject value) { set(fieldName, value); }
    public void setList(String fieldName, RealmList<DynamicRealmObject> list) { set(fieldName, list); }
    public void setNull(String fieldName) { set(fieldName, null); }

    /** Removes the row and every link to it. */
    void deleteRow() {
        state.checkWrite();
        if (deleted) return;
        cls.rows.remove(row);
        deleted = true;
        for (DynamicRealm.DynClass c : state.classes.values()) {
            for (DynamicRealmObject o : c.rows.values()) {
                for (java.util.Map.Entry<String, Object> e : o.values.entrySet()) {
                    if (e.getValue() == this) e.setValue(null);
                    else if (e.getValue() instanceof RealmList) ((RealmList<?>) e.getValue()).items.removeIf(x -> x == this);
                }
            }
        }
        state.version++;
    }

    @Override public String toString() {
        return cls.name + values;
    }
}
