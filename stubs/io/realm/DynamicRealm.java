// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.realm.exceptions.RealmException;

/**
 * A store seen by class and field names, without model classes: the rows of the store file as
 * DynamicRealmObjects with an editable schema. Migrations run on one.
 */
public class DynamicRealm extends BaseRealm {

    /** One class of the dynamic schema with its rows. */
    static final class DynClass {
        String name;
        String javaClass = "";
        String primaryKey;
        final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        final Set<String> required = new LinkedHashSet<>();
        final LinkedHashMap<Long, DynamicRealmObject> rows = new LinkedHashMap<>();

        DynClass(String name) {
            this.name = name;
        }

        String targetOf(String field) {
            String t = fields.get(field);
            return t != null && t.contains(":") ? t.substring(t.indexOf(':') + 1) : null;
        }

        String kindOf(String field) {
            String t = fields.get(field);
            return t == null ? null : t.contains(":") ? t.substring(0, t.indexOf(':')) : t;
        }
    }

    /** The whole dynamic store. */
    static final class State {
        volatile long version;
        long nextRow = 1;
        boolean writing;
        final LinkedHashMap<String, DynClass> classes = new LinkedHashMap<>();

        DynClass cls(String name) {
            DynClass c = classes.get(name);
            if (c == null) throw new IllegalArgumentException("Class does not exist in the Realm and cannot be queried: " + name);
            return c;
        }

        List<DynamicRealmObject> rowsOf(String name) {
            return new ArrayList<>(cls(name).rows.values());
        }

        void checkWrite() {
            if (!writing) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }

        Object defaultValue(DynClass c, String field) {
            String kind = c.kindOf(field);
            boolean req = c.required.contains(field);
            switch (kind) {
                case "list": {
                    RealmList<DynamicRealmObject> l = new RealmList<>();
                    l.dynamic = this;
                    return l;
                }
                case "object": return null;
                case "string": return req ? "" : null;
                case "int": return req ? 0L : null;
                case "bool": return req ? false : null;
                case "float":
                case "double": return req ? 0d : null;
                case "date": return req ? new Date(0) : null;
                case "binary": return req ? new byte[0] : null;
                default: return null;
            }
        }

        DynamicRealmObject newRow(DynClass c, long row) {
            DynamicRealmObject o = new DynamicRealmObject(this, c, row);
            for (String f : c.fields.keySet()) o.values.put(f, defaultValue(c, f));
            c.rows.put(row, o);
            nextRow = Math.max(nextRow, row + 1);
            return o;
        }

        static State fromJson(JSONObject root) {
            try {
                State s = new State();
                s.nextRow = root.optLong("nextRow", 1);
                JSONObject classes = root.optJSONObject("classes");
                if (classes == null) classes = new JSONObject();
                Map<Long, DynamicRealmObject> all = new HashMap<>();
                List<Object[]> pending = new ArrayList<>();
                for (Iterator<String> it = classes.keys(); it.hasNext(); ) {
                    String name = it.next();
                    JSONObject cj = classes.getJSONObject(name);
                    DynClass c = new DynClass(name);
                    c.javaClass = cj.optString("javaClass", "");
                    c.primaryKey = cj.has("primaryKey") ? cj.getString("primaryKey") : null;
                    JSONObject fields = cj.optJSONObject("fields");
                    if (fields != null) for (Iterator<String> f = fields.keys(); f.hasNext(); ) {
                        String fn = f.next();
                        c.fields.put(fn, fields.getString(fn));
                    }
                    JSONArray req = RealmFile.array(cj, "required");
                    for (int i = 0; i < req.length(); i++) c.required.add(req.getString(i));
                    s.classes.put(name, c);
                    JSONArray rows = RealmFile.array(cj, "rows");
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject r = rows.getJSONObject(i);
                        DynamicRealmObject o = s.newRow(c, r.getLong("@row"));
                        all.put(o.row, o);
                        pending.add(new Object[]{o, r});
                    }
                }
                for (Object[] p : pending) {
                    DynamicRealmObject o = (DynamicRealmObject) p[0];
                    JSONObject r = (JSONObject) p[1];
                    for (String f : o.cls.fields.keySet()) {
                        if (!r.has(f)) continue;
                        String kind = o.cls.kindOf(f);
                        if ("object".equals(kind)) {
                            Object id = r.get(f);
                            o.values.put(f, id instanceof Number ? all.get(((Number) id).longValue()) : null);
                        } else if ("list".equals(kind)) {
                            @SuppressWarnings("unchecked")
                            RealmList<DynamicRealmObject> l = (RealmList<DynamicRealmObject>) o.values.get(f);
                            JSONArray ids = RealmFile.array(r, f);
                            for (int i = 0; i < ids.length(); i++) {
                                DynamicRealmObject e = all.get(ids.optLong(i));
                                if (e != null) l.items.add(e);
                            }
                        } else {
                            o.values.put(f, RealmFile.decodeDynamic(r.get(f), kind));
                        }
                    }
                }
                return s;
            } catch (JSONException e) {
                throw new RealmException("Cannot read the store", e);
            }
        }

        JSONObject toJson(long schemaVersion) {
            try {
                JSONObject root = new JSONObject();
                root.put("schemaVersion", schemaVersion);
                root.put("nextRow", nextRow);
                JSONObject classes = new JSONObject();
                for (DynClass c : this.classes.values()) {
                    JSONObject cj = new JSONObject();
                    cj.put("javaClass", c.javaClass);
                    if (c.primaryKey != null) cj.put("primaryKey", c.primaryKey);
                    JSONObject fields = new JSONObject();
                    for (Map.Entry<String, String> f : c.fields.entrySet()) fields.put(f.getKey(), f.getValue());
                    cj.put("fields", fields);
                    cj.put("required", new JSONArray(c.required));
                    JSONArray rows = new JSONArray();
                    for (DynamicRealmObject o : c.rows.values()) {
                        JSONObject r = new JSONObject();
                        r.put("@row", o.row);
                        for (String f : c.fields.keySet()) {
                            Object v = o.values.get(f);
                            String kind = c.kindOf(f);
                            if ("object".equals(kind)) {
                                r.put(f, v == null ? JSONObject.NULL : ((DynamicRealmObject) v).row);
                            } else if ("list".equals(kind)) {
                                JSONArray ids = new JSONArray();
                                if (v instanceof RealmList) for (Object e : ((RealmList<?>) v).items) ids.put(((DynamicRealmObject) e).row);
                                r.put(f, ids);
                            } else {
                                r.put(f, RealmFile.encode(v));
                            }
                        }
                        rows.put(r);
                    }
                    cj.put("rows", rows);
                    classes.put(c.name, cj);
                }
                root.put("classes", classes);
                return root;
            } catch (JSONException e) {
                throw new RealmException("Cannot write the store", e);
            }
        }
    }

    final State state;

    /** The store being migrated: always in a write transaction. */
    DynamicRealm(RealmConfiguration configuration, State state) {
        super(configuration);
        this.state = state;
        state.writing = true;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(this);
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        checkOpen();
        state.cls(className);
        return new RealmQuery<>(this, null, state, () -> state.rowsOf(className));
    }
}
