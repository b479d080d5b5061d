// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The editable fields of one class of a DynamicRealm; new fields get their default on every row. */
public class RealmObjectSchema {
    private final DynamicRealm.State state;
    private final DynamicRealm.DynClass cls;

    RealmObjectSchema(DynamicRealm.State state, DynamicRealm.DynClass cls) {
        this.state = state;
        this.cls = cls;
    }

    /** Applied to every object of a class by transform. */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    public String getClassName() {
        return cls.name;
    }

    public Set<String> getFieldNames() {
        return new LinkedHashSet<>(cls.fields.keySet());
    }

    public boolean hasField(String fieldName) {
        return cls.fields.containsKey(fieldName);
    }

    private void checkNew(String fieldName) {
        if (fieldName == null || fieldName.isEmpty()) throw new IllegalArgumentException("Field name can not be null or empty");
        if (fieldName.contains(".")) throw new IllegalArgumentException("Field name can not contain '.'");
        if (cls.fields.containsKey(fieldName)) throw new IllegalArgumentException("Field already exists in '" + cls.name + "': " + fieldName);
        state.checkWrite();
    }

    private void addToRows(String fieldName) {
        for (DynamicRealmObject o : cls.rows.values()) o.values.put(fieldName, state.defaultValue(cls, fieldName));
        state.version++;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        checkNew(fieldName);
        String type = RealmFile.typeOf(fieldType);
        if (type == null || "object".equals(type) || "list".equals(type)) {
            throw new IllegalArgumentException("Use addRealmObjectField() or addRealmListField() for links; unsupported type: " + fieldType);
        }
        List<FieldAttribute> attrs = Arrays.asList(attributes);
        cls.fields.put(fieldName, type);
        if (fieldType.isPrimitive() || attrs.contains(FieldAttribute.REQUIRED)) cls.required.add(fieldName);
        if (attrs.contains(FieldAttribute.INDEXED)) cls.indexed.add(fieldName);
        addToRows(fieldName);
        if (attrs.contains(FieldAttribute.PRIMARY_KEY)) addPrimaryKey(fieldName);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        checkNew(fieldName);
        cls.fields.put(fieldName, "object:" + objectSchema.getClassName());
        addToRows(fieldName);
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        checkNew(fieldName);
        cls.fields.put(fieldName, "list:" + objectSchema.getClassName());
        addToRows(fieldName);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        state.checkWrite();
        if (!cls.fields.containsKey(fieldName)) throw new IllegalStateException(fieldName + " does not exist.");
        cls.fields.remove(fieldName);
        cls.required.remove(fieldName);
        cls.indexed.remove(fieldName);
        if (fieldName.equals(cls.primaryKey)) cls.primaryKey = null;
        for (DynamicRealmObject o : cls.rows.values()) o.values.remove(fieldName);
        state.version++;
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        state.checkWrite();
        if (!cls.fields.containsKey(currentFieldName)) throw new IllegalArgumentException("Field '" + currentFieldName + "' does not exist.");
        checkNew(newFieldName);
        LinkedHashMap<String, String> renamed = new LinkedHashMap<>();
        for (Map.Entry<String, String> f : cls.fields.entrySet()) renamed.put(f.getKey().equals(currentFieldName) ? newFieldName : f.getKey(), f.getValue());
        cls.fields.clear();
        cls.fields.putAll(renamed);
        if (cls.required.remove(currentFieldName)) cls.required.add(newFieldName);
        if (cls.indexed.remove(currentFieldName)) cls.indexed.add(newFieldName);
        if (currentFieldName.equals(cls.primaryKey)) cls.primaryKey = newFieldName;
        for (DynamicRealmObject o : cls.rows.values()) o.values.put(newFieldName, o.values.remove(currentFieldName));
        state.version++;
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        if (!cls.fields.containsKey(fieldName)) throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
        if (cls.primaryKey != null) throw new IllegalStateException("A primary key is already defined");
        cls.primaryKey = fieldName;
        cls.indexed.add(fieldName);
        return this;
    }

    public RealmObjectSchema removePrimaryKey() {
        if (cls.primaryKey == null) throw new IllegalStateException(cls.name + " doesn't have a primary key.");
        cls.primaryKey = null;
        return this;
    }

    public boolean hasPrimaryKey() { return cls.primaryKey != null; }

    public String getPrimaryKey() {
        if (cls.primaryKey == null) throw new IllegalStateException(cls.name + " doesn't have a primary key.");
        return cls.primaryKey;
    }

    public RealmObjectSchema addIndex(String fieldName) { cls.indexed.add(fieldName); return this; }
    public RealmObjectSchema removeIndex(String fieldName) { cls.indexed.remove(fieldName); return this; }
    public boolean hasIndex(String fieldName) { return cls.indexed.contains(fieldName); }

    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        if (!cls.fields.containsKey(fieldName)) throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
        if (required) {
            cls.required.add(fieldName);
            for (DynamicRealmObject o : cls.rows.values()) if (o.values.get(fieldName) == null) o.values.put(fieldName, state.defaultValue(cls, fieldName));
        } else {
            cls.required.remove(fieldName);
        }
        return this;
    }

    public boolean isRequired(String fieldName) { return cls.required.contains(fieldName); }
    public boolean isNullable(String fieldName) { return !cls.required.contains(fieldName); }

    public RealmObjectSchema setClassName(String className) {
        throw new UnsupportedOperationException("Use RealmSchema.rename()");
    }

    public RealmObjectSchema transform(Function function) {
        if (function != null) {
            for (DynamicRealmObject o : new ArrayList<>(cls.rows.values())) function.apply(o);
        }
        return this;
    }
}
