// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
            throw new IllegalArgumentException("Use addRealmObjectField() for links; unsupported type: " + fieldType);
        }
        List<FieldAttribute> attrs = Arrays.asList(attributes);
        cls.fields.put(fieldName, type);
        // Only REQUIRED is read from the attributes here; PRIMARY_KEY and INDEXED are ignored,
        // whereas Realm makes the field the primary key or indexes it.
        if (fieldType.isPrimitive() || attrs.contains(FieldAttribute.REQUIRED)) cls.required.add(fieldName);
        addToRows(fieldName);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        checkNew(fieldName);
        cls.fields.put(fieldName, "object:" + objectSchema.getClassName());
        addToRows(fieldName);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        state.checkWrite();
        if (!cls.fields.containsKey(fieldName)) throw new IllegalStateException(fieldName + " does not exist.");
        cls.fields.remove(fieldName);
        cls.required.remove(fieldName);
        if (fieldName.equals(cls.primaryKey)) cls.primaryKey = null;
        for (DynamicRealmObject o : cls.rows.values()) o.values.remove(fieldName);
        state.version++;
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        if (function != null) {
            for (DynamicRealmObject o : new ArrayList<>(cls.rows.values())) function.apply(o);
        }
        return this;
    }
}
