// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

/**
 * The shared state behind every Realm instance of one file: the managed objects by class and row
 * (one instance per row and primary key), the write lock (one writer at a time, across threads),
 * the change listeners, and the file written on each commit.
 */
final class RealmStore {

    // ----- open stores, by path -----

    private static final Map<String, RealmStore> OPEN = new HashMap<>();

    static RealmStore acquire(RealmConfiguration config) {
        synchronized (OPEN) {
            String key = config.getPath();
            RealmStore s = OPEN.get(key);
            if (s == null) {
                s = new RealmStore(config);
                s.open();
                OPEN.put(key, s);
            }
            s.refCount++;
            return s;
        }
    }

    void release() {
        synchronized (OPEN) {
            if (--refCount <= 0) {
                OPEN.remove(config.getPath());
                closed = true;
                registrations.clear();
            }
        }
    }

    // ----- model class metadata -----

    static final class FieldMeta {
        final Field field;
        final String name;
        final String type;
        final Class<?> target;

        FieldMeta(Field field, String type, Class<?> target) {
            this.field = field;
            this.name = field.getName();
            this.type = type;
            this.target = target;
            field.setAccessible(true);
        }

        Object get(Object o) {
            try {
                return field.get(o);
            } catch (IllegalAccessException e) {
                throw new RealmException("Cannot read " + name, e);
            }
        }

        void set(Object o, Object v) {
            try {
                field.set(o, "object".equals(type) || "list".equals(type) ? v : RealmFile.toJava(v, field.getType()));
            } catch (IllegalAccessException e) {
                throw new RealmException("Cannot write " + name, e);
            }
        }

        String storedType() {
            return target == null ? type : type + ":" + target.getSimpleName();
        }
    }

    static final class Meta {
        final Class<?> cls;
        final List<FieldMeta> fields = new ArrayList<>();
        final Map<String, FieldMeta> byName = new HashMap<>();
        FieldMeta pk;

        Meta(Class<?> cls) {
            this.cls = cls;
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = cls; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) chain.add(0, c);
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || f.isAnnotationPresent(Ignore.class)) continue;
                    String type = RealmFile.typeOf(f.getType());
                    if (type == null) continue;
                    Class<?> target = null;
                    if ("object".equals(type)) target = f.getType();
                    if ("list".equals(type)) {
                        Type g = f.getGenericType();
                        if (g instanceof ParameterizedType && ((ParameterizedType) g).getActualTypeArguments()[0] instanceof Class) {
                            target = (Class<?>) ((ParameterizedType) g).getActualTypeArguments()[0];
                        }
                        if (target == null || !RealmModel.class.isAssignableFrom(target)) continue;
                    }
                    FieldMeta fm = new FieldMeta(f, type, target);
                    fields.add(fm);
                    byName.put(fm.name, fm);
                    if (f.isAnnotationPresent(PrimaryKey.class)) pk = fm;
                }
            }
        }
    }

    private static final Map<Class<?>, Meta> METAS = new ConcurrentHashMap<>();

    static Meta meta(Class<?> cls) {
        Meta m = METAS.get(cls);
        if (m == null) {
            m = new Meta(cls);
            METAS.put(cls, m);
        }
        return m;
    }

    /** A field value by name, for queries and sorting (model objects and dynamic rows). */
    static Object fieldValue(Object obj, String name) {
        if (obj instanceof DynamicRealmObject) return ((DynamicRealmObject) obj).rawValue(name);
        FieldMeta fm = meta(obj.getClass()).byName.get(name);
        if (fm == null) throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + obj.getClass().getSimpleName() + "'.");
        return fm.get(obj);
    }

    static Object newInstance(Class<?> cls) {
        try {
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create an instance of " + cls.getName() + " (a no-argument constructor is needed)", e);
        }
    }

    private static Object keyOf(Object pk) {
        if (pk instanceof Number) return ((Number) pk).longValue();
        return pk == null ? NULL_KEY : pk;
    }

    private static final Object NULL_KEY = new Object();

    // ----- state -----

    final RealmConfiguration config;
    final ReentrantLock writeLock = new ReentrantLock();
    /** Bumped by every change made through the API and by every commit or roll-back. */
    volatile long version;
    /** Bumped by every commit or roll-back. */
    volatile long commits;
    /**
     * The last commit each looper thread has taken in: results and lists read on that thread show
     * the store as of that commit until the thread takes the next one in (its own commit or begin,
     * refresh, or the notification posted after another thread's commit, which also calls its
     * listeners), as Realm's auto-refresh does.
     */
    private final Map<Looper, Long> seen = new HashMap<>();
    volatile boolean closed;
    long schemaVersion;
    private int refCount;
    private long nextRow = 1;
    private final Map<Class<?>, LinkedHashMap<Long, RealmObject>> tables = new LinkedHashMap<>();
    private final Map<Class<?>, HashMap<Object, RealmObject>> keys = new HashMap<>();
    /** Every managed instance by row, so that a rolled-back delete gets its instance back. */
    private final Map<Long, RealmObject> rows = new HashMap<>();
    /** Stored classes that have no model class: written back as they were. */
    private final Map<String, JSONObject> foreign = new LinkedHashMap<>();
    private JSONObject committed;

    private RealmStore(RealmConfiguration config) {
        this.config = config;
    }

    private File file() {
        return new File(config.getPath());
    }

    /** Reads the file, migrating it through a DynamicRealm when it is older than the configuration. */
    private void open() {
        JSONObject root = RealmFile.read(file());
        long target = config.getSchemaVersion();
        if (root != null) {
            // Only the stored schema version number decides whether a migration runs: model
            // classes whose fields changed at the same version load here, where Realm throws
            // RealmMigrationNeededException.
            long stored = root.optLong("schemaVersion", 0);
            if (stored > target) {
                throw new IllegalArgumentException("Provided schema version " + target + " is less than last set version " + stored + ".");
            }
            if (stored < target) {
                if (config.getMigration() != null) {
                    DynamicRealm.State state = DynamicRealm.State.fromJson(root);
                    DynamicRealm migrating = new DynamicRealm(config, state);
                    config.getMigration().migrate(migrating, stored, target);
                    root = state.toJson(target);
                } else {
                    throw new RealmMigrationNeededException(config.getPath(), "Migration is required due to the following errors:\n- Schema version changed from " + stored + " to " + target + ".");
                }
            }
        }
        schemaVersion = target;
        synchronized (this) {
            if (root != null) apply(root);
            committed = toJson();
        }
        // The whole store is written as one JSON document on open and on each commit, unlike
        // Realm's own binary file format.
        RealmFile.write(file(), committed);
    }

    // ----- transactions -----

    void begin() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + config.getPath());
        }
        writeLock.lock();
        version++;
        advance(Looper.myLooper());
    }

    void commit() {
        if (!writeLock.isHeldByCurrentThread()) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        try {
            JSONObject json;
            synchronized (this) {
                normalize();
                json = toJson();
                committed = json;
                rows.values().removeIf(o -> o.realmDeleted);
                version++;
                commits++;
            }
            advance(Looper.myLooper());
            RealmFile.write(file(), json);
        } finally {
            writeLock.unlock();
        }
        scheduleNotifications();
    }

    void cancel() {
        if (!writeLock.isHeldByCurrentThread()) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        try {
            synchronized (this) {
                apply(committed);
                version++;
                commits++;
            }
            advance(Looper.myLooper());
        } finally {
            writeLock.unlock();
        }
        scheduleNotifications();
    }

    long seenOf(Looper looper) {
        synchronized (seen) {
            Long v = seen.get(looper);
            if (v == null) {
                v = commits;
                seen.put(looper, v);
            }
            return v;
        }
    }

    private void advance(Looper looper) {
        if (looper == null) return;
        synchronized (seen) { seen.put(looper, commits); }
    }

    Set<Looper> loopers() {
        synchronized (seen) { return new LinkedHashSet<>(seen.keySet()); }
    }

    /** Brings the calling looper thread up to the latest commit and runs its due listeners. */
    void refresh() {
        Looper me = Looper.myLooper();
        if (me != null) deliver(me);
    }

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void checkWrite() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        if (!writeLock.isHeldByCurrentThread()) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    // ----- objects -----

    private LinkedHashMap<Long, RealmObject> table(Class<?> cls) {
        LinkedHashMap<Long, RealmObject> t = tables.get(cls);
        if (t == null) {
            t = new LinkedHashMap<>();
            tables.put(cls, t);
            keys.put(cls, new HashMap<>());
        }
        return t;
    }

    synchronized <E> List<E> all(Class<E> cls) {
        List<E> out = new ArrayList<>();
        for (Map.Entry<Class<?>, LinkedHashMap<Long, RealmObject>> e : tables.entrySet()) {
            if (cls.isAssignableFrom(e.getKey())) {
                for (RealmObject o : e.getValue().values()) out.add(cls.cast(o));
            }
        }
        table(cls);
        return out;
    }

    private void register(RealmObject o, Meta m) {
        o.realmStore = this;
        o.realmRow = nextRow++;
        o.realmDeleted = false;
        table(m.cls).put(o.realmRow, o);
        rows.put(o.realmRow, o);
        if (m.pk != null) keys.get(m.cls).put(keyOf(m.pk.get(o)), o);
    }

    synchronized <E extends RealmModel> E create(Class<E> cls, Object primaryKey, boolean withKey) {
        checkWrite();
        Meta m = meta(cls);
        if (m.pk == null && withKey) throw new RealmException("'" + cls.getSimpleName() + "' does not have a primary key defined");
        if (m.pk != null && !withKey) throw new RealmException("'" + cls.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        if (m.pk != null && table(cls) != null && keys.get(cls).containsKey(keyOf(primaryKey))) {
            throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + primaryKey + " .(error code: 1)");
        }
        RealmObject o = (RealmObject) newInstance(cls);
        if (m.pk != null) m.pk.set(o, primaryKey);
        register(o, m);
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        done.put(o, o);
        for (FieldMeta fm : m.fields) {
            if ("object".equals(fm.type)) {
                Object v = fm.get(o);
                if (v != null) fm.set(o, copy(v, true, done));
            } else if ("list".equals(fm.type)) {
                Object v = fm.get(o);
                RealmList<Object> list = managedList(o, fm);
                if (v instanceof List && v != list) for (Object e : new ArrayList<>((List<?>) v)) list.mutable().add(copy(e, true, done));
            }
        }
        version++;
        return cls.cast(o);
    }

    /** copyToRealm (update false) or copyToRealmOrUpdate (update true) of one object graph. */
    @SuppressWarnings("unchecked")
    synchronized <E> E copy(E source, boolean update, IdentityHashMap<Object, Object> done) {
        if (source == null) return null;
        if (!(source instanceof RealmObject) || source instanceof DynamicRealmObject) {
            throw new IllegalArgumentException("Only model classes that extend RealmObject can be stored: " + source.getClass());
        }
        RealmObject s = (RealmObject) source;
        if (s.realmStore == this) {
            if (s.realmDeleted) throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
            return source;
        }
        Object mapped = done.get(s);
        if (mapped != null) return (E) mapped;
        checkWrite();
        Meta m = meta(s.getClass());
        table(m.cls);
        RealmObject target = null;
        if (m.pk != null) {
            Object key = m.pk.get(s);
            RealmObject existing = keys.get(m.cls).get(keyOf(key));
            if (existing != null) {
                if (!update) throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key + " .(error code: 1)");
                target = existing;
            }
        }
        if (target == null) {
            target = (RealmObject) newInstance(m.cls);
            if (m.pk != null) m.pk.set(target, m.pk.get(s));
            register(target, m);
        }
        done.put(s, target);
        for (FieldMeta fm : m.fields) {
            Object v = fm.get(s);
            if ("object".equals(fm.type)) {
                fm.set(target, copy(v, update, done));
            } else if ("list".equals(fm.type)) {
                List<Object> elements = v instanceof List ? new ArrayList<>((List<Object>) v) : new ArrayList<>();
                RealmList<Object> list = managedList(target, fm);
                list.mutable().clear();
                for (Object e : elements) list.mutable().add(copy(e, update, done));
            } else {
                fm.set(target, v);
            }
        }
        version++;
        return (E) target;
    }

    /** The managed list held by a managed object's list field (made when missing). */
    @SuppressWarnings("unchecked")
    RealmList<Object> managedList(RealmObject owner, FieldMeta fm) {
        Object cur = fm.get(owner);
        if (cur instanceof RealmList && ((RealmList<?>) cur).store == this && ((RealmList<?>) cur).owner == owner) {
            return (RealmList<Object>) cur;
        }
        RealmList<Object> list = new RealmList<>();
        list.store = this;
        list.owner = owner;
        list.fieldName = fm.name;
        fm.set(owner, list);
        return list;
    }

    /** Adds an element to a managed list: unmanaged objects are copied in (or update the row with their primary key). */
    synchronized Object adopt(Object element) {
        checkWrite();
        if (element == null) throw new IllegalArgumentException("RealmList does not accept null values.");
        return copy(element, true, new IdentityHashMap<>());
    }

    synchronized void delete(RealmObject o) {
        checkWrite();
        Meta m = meta(o.getClass());
        LinkedHashMap<Long, RealmObject> t = table(m.cls);
        t.remove(o.realmRow);
        keys.get(m.cls).values().removeIf(v -> v == o);
        o.realmDeleted = true;
        for (LinkedHashMap<Long, RealmObject> other : tables.values()) {
            for (RealmObject holder : other.values()) {
                for (FieldMeta fm : meta(holder.getClass()).fields) {
                    if ("object".equals(fm.type)) {
                        if (fm.get(holder) == o) fm.set(holder, null);
                    } else if ("list".equals(fm.type)) {
                        Object l = fm.get(holder);
                        if (l instanceof RealmList && ((RealmList<?>) l).items.contains(o)) ((RealmList<?>) l).mutable().removeIf(e -> e == o);
                    }
                }
            }
        }
        version++;
    }

    /** Links and lists assigned directly to fields of managed objects are stored as Realm's setters would. */
    private void normalize() {
        List<RealmObject> objects = new ArrayList<>();
        for (LinkedHashMap<Long, RealmObject> t : tables.values()) objects.addAll(t.values());
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        for (RealmObject o : objects) {
            if (o.realmDeleted) continue;
            for (FieldMeta fm : meta(o.getClass()).fields) {
                Object v = fm.get(o);
                if ("object".equals(fm.type) && v instanceof RealmObject) {
                    RealmObject r = (RealmObject) v;
                    if (r.realmStore == this && r.realmDeleted) fm.set(o, null);
                    else if (r.realmStore != this) fm.set(o, copy(v, true, done));
                } else if ("list".equals(fm.type)) {
                    if (v instanceof RealmList && ((RealmList<?>) v).store == this && ((RealmList<?>) v).owner == o) continue;
                    List<Object> elements = v instanceof List ? new ArrayList<>((List<?>) v) : new ArrayList<>();
                    RealmList<Object> list = managedList(o, fm);
                    list.mutable().clear();
                    for (Object e : elements) {
                        if (e instanceof RealmObject && ((RealmObject) e).realmStore == this && ((RealmObject) e).realmDeleted) continue;
                        list.mutable().add(copy(e, true, done));
                    }
                }
            }
        }
    }

    // ----- JSON -----

    synchronized JSONObject toJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("schemaVersion", schemaVersion);
            root.put("nextRow", nextRow);
            JSONObject classes = new JSONObject();
            for (Map.Entry<Class<?>, LinkedHashMap<Long, RealmObject>> e : tables.entrySet()) {
                Meta m = meta(e.getKey());
                JSONObject c = new JSONObject();
                c.put("javaClass", m.cls.getName());
                if (m.pk != null) c.put("primaryKey", m.pk.name);
                JSONObject fields = new JSONObject();
                for (FieldMeta fm : m.fields) fields.put(fm.name, fm.storedType());
                c.put("fields", fields);
                JSONArray rowsJson = new JSONArray();
                for (RealmObject o : e.getValue().values()) {
                    JSONObject r = new JSONObject();
                    r.put("@row", o.realmRow);
                    for (FieldMeta fm : m.fields) {
                        Object v = fm.get(o);
                        if ("object".equals(fm.type)) {
                            RealmObject link = (RealmObject) v;
                            r.put(fm.name, link == null || link.realmStore != this || link.realmDeleted ? JSONObject.NULL : link.realmRow);
                        } else if ("list".equals(fm.type)) {
                            JSONArray ids = new JSONArray();
                            if (v instanceof List) {
                                for (Object el : (List<?>) v) {
                                    RealmObject lo = (RealmObject) el;
                                    if (lo != null && lo.realmStore == this && !lo.realmDeleted) ids.put(lo.realmRow);
                                }
                            }
                            r.put(fm.name, ids);
                        } else {
                            r.put(fm.name, RealmFile.encode(v));
                        }
                    }
                    rowsJson.put(r);
                }
                c.put("rows", rowsJson);
                classes.put(m.cls.getSimpleName(), c);
            }
            for (Map.Entry<String, JSONObject> e : foreign.entrySet()) {
                if (!classes.has(e.getKey())) classes.put(e.getKey(), e.getValue());
            }
            root.put("classes", classes);
            return root;
        } catch (JSONException e) {
            throw new RealmException("Cannot write the store", e);
        }
    }

    private Class<?> resolve(String javaName, String simpleName, Set<String> packages) {
        ClassLoader loader = RealmStore.class.getClassLoader();
        List<String> names = new ArrayList<>();
        if (javaName != null && !javaName.isEmpty()) names.add(javaName);
        for (String p : packages) names.add(p.isEmpty() ? simpleName : p + "." + simpleName);
        for (Class<?> known : METAS.keySet()) names.add(known.getPackage() == null ? simpleName : known.getPackage().getName() + "." + simpleName);
        for (String n : names) {
            try {
                Class<?> c = Class.forName(n, false, loader);
                if (RealmModel.class.isAssignableFrom(c) && c.getSimpleName().equals(simpleName)) return c;
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        for (Class<?> c : defaultModule()) if (c.getSimpleName().equals(simpleName)) return c;
        return null;
    }

    private static List<Class<?>> module;

    /**
     * The model classes of the app (what Realm's generated default module lists): the classes
     * extending RealmObject found under the application's package on the class path.
     */
    private static synchronized List<Class<?>> defaultModule() {
        if (module != null) return module;
        android.content.Context context = Realm.getApplicationContext();
        if (context == null) return new ArrayList<>();
        module = new ArrayList<>();
        ClassLoader loader = RealmStore.class.getClassLoader();
        String base = context.getPackageName().replace('.', '/');
        List<String> names = new ArrayList<>();
        try {
            for (java.util.Enumeration<java.net.URL> urls = loader.getResources(base); urls.hasMoreElements(); ) {
                java.net.URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File root = new File(url.toURI());
                    java.nio.file.Path top = root.toPath();
                    try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(top)) {
                        walk.forEach(p -> {
                            String rel = top.relativize(p).toString().replace(File.separatorChar, '/');
                            if (rel.endsWith(".class")) names.add(base + "/" + rel);
                        });
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    java.util.jar.JarFile jar = ((java.net.JarURLConnection) url.openConnection()).getJarFile();
                    for (java.util.Enumeration<java.util.jar.JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String n = e.nextElement().getName();
                        if (n.startsWith(base + "/") && n.endsWith(".class")) names.add(n);
                    }
                }
            }
        } catch (Exception e) {
            return module;
        }
        for (String n : names) {
            if (n.contains("$")) continue;
            try {
                Class<?> c = Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, loader);
                if (RealmObject.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) module.add(c);
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        return module;
    }

    /** Replaces the managed objects with those of a stored document, reusing instances by row. */
    @SuppressWarnings("unchecked")
    private void apply(JSONObject root) {
        try {
            nextRow = Math.max(nextRow, root.optLong("nextRow", 1));
            JSONObject classes = root.optJSONObject("classes");
            if (classes == null) classes = new JSONObject();
            Set<String> packages = new LinkedHashSet<>();
            for (Iterator<String> it = classes.keys(); it.hasNext(); ) {
                String jn = classes.getJSONObject(it.next()).optString("javaClass", "");
                if (jn.contains(".")) packages.add(jn.substring(0, jn.lastIndexOf('.')));
            }
            foreign.clear();
            Map<Long, RealmObject> live = new LinkedHashMap<>();
            List<Object[]> pending = new ArrayList<>();
            Map<Class<?>, LinkedHashMap<Long, RealmObject>> newTables = new LinkedHashMap<>();
            for (Iterator<String> it = classes.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONObject c = classes.getJSONObject(name);
                Class<?> cls = resolve(c.optString("javaClass", ""), name, packages);
                if (cls == null) {
                    foreign.put(name, c);
                    continue;
                }
                Meta m = meta(cls);
                LinkedHashMap<Long, RealmObject> t = new LinkedHashMap<>();
                newTables.put(cls, t);
                JSONArray rs = RealmFile.array(c, "rows");
                for (int i = 0; i < rs.length(); i++) {
                    JSONObject r = rs.getJSONObject(i);
                    long row = r.getLong("@row");
                    nextRow = Math.max(nextRow, row + 1);
                    RealmObject o = rows.get(row);
                    if (o == null || o.getClass() != cls) o = (RealmObject) newInstance(cls);
                    o.realmStore = this;
                    o.realmRow = row;
                    o.realmDeleted = false;
                    live.put(row, o);
                    t.put(row, o);
                    pending.add(new Object[]{o, m, r});
                }
            }
            for (Object[] p : pending) {
                RealmObject o = (RealmObject) p[0];
                Meta m = (Meta) p[1];
                JSONObject r = (JSONObject) p[2];
                for (FieldMeta fm : m.fields) {
                    if ("list".equals(fm.type)) {
                        RealmList<Object> list = managedList(o, fm);
                        list.mutable().clear();
                        JSONArray ids = r.optJSONArray(fm.name);
                        if (ids != null) {
                            for (int i = 0; i < ids.length(); i++) {
                                RealmObject e = live.get(ids.optLong(i));
                                if (e != null && fm.target.isInstance(e)) list.mutable().add(e);
                            }
                        }
                    } else if (!r.has(fm.name)) {
                        continue;
                    } else if ("object".equals(fm.type)) {
                        Object id = r.get(fm.name);
                        RealmObject e = id instanceof Number ? live.get(((Number) id).longValue()) : null;
                        fm.set(o, e != null && fm.target.isInstance(e) ? e : null);
                    } else {
                        try {
                            fm.set(o, r.get(fm.name));
                        } catch (RuntimeException badValue) {
                            // a stored value of another type keeps the model's default
                        }
                    }
                }
            }
            for (RealmObject o : rows.values()) if (!live.containsKey(o.realmRow)) o.realmDeleted = true;
            for (RealmObject o : allObjects()) if (!live.containsKey(o.realmRow)) o.realmDeleted = true;
            rows.putAll(live);
            for (Class<?> old : tables.keySet()) if (!newTables.containsKey(old)) newTables.put(old, new LinkedHashMap<>());
            tables.clear();
            tables.putAll(newTables);
            keys.clear();
            for (Map.Entry<Class<?>, LinkedHashMap<Long, RealmObject>> e : tables.entrySet()) {
                HashMap<Object, RealmObject> k = new HashMap<>();
                FieldMeta pk = meta(e.getKey()).pk;
                if (pk != null) for (RealmObject o : e.getValue().values()) k.put(keyOf(pk.get(o)), o);
                keys.put(e.getKey(), k);
            }
        } catch (JSONException e) {
            throw new RealmException("Cannot read the store", e);
        }
    }

    private List<RealmObject> allObjects() {
        List<RealmObject> out = new ArrayList<>();
        for (LinkedHashMap<Long, RealmObject> t : tables.values()) out.addAll(t.values());
        return out;
    }

    // ----- deep copies out of the store -----

    @SuppressWarnings("unchecked")
    synchronized <E> E detach(E source, int depth, IdentityHashMap<Object, Object> done) {
        if (source == null) return null;
        RealmObject s = (RealmObject) source;
        Object mapped = done.get(s);
        if (mapped != null) return (E) mapped;
        Meta m = meta(s.getClass());
        RealmObject copy = (RealmObject) newInstance(m.cls);
        done.put(s, copy);
        for (FieldMeta fm : m.fields) {
            Object v = fm.get(s);
            if ("object".equals(fm.type)) {
                fm.set(copy, depth > 0 ? detach(v, depth - 1, done) : null);
            } else if ("list".equals(fm.type)) {
                RealmList<Object> list = new RealmList<>();
                if (depth > 0 && v instanceof List) for (Object e : new ArrayList<>((List<?>) v)) list.add(detach(e, depth - 1, done));
                fm.set(copy, list);
            } else {
                fm.set(copy, v instanceof byte[] ? ((byte[]) v).clone() : v instanceof java.util.Date ? new java.util.Date(((java.util.Date) v).getTime()) : v);
            }
        }
        return (E) copy;
    }

    // ----- change listeners -----

    static final class Registration {
        final Object target;
        final Object listener;
        final Looper looper;
        Snapshot last;

        Registration(Object target, Object listener, Looper looper) {
            this.target = target;
            this.listener = listener;
            this.looper = looper;
        }
    }

    /** Elements of a collection (or one object) with a print of their values, to tell what changed. */
    static final class Snapshot {
        final List<Object> items;
        final List<String> prints;

        Snapshot(List<Object> items, List<String> prints) {
            this.items = items;
            this.prints = prints;
        }
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final Set<Looper> pendingLoopers = new HashSet<>();

    void addListener(Object target, Object listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        // A thread without a looper falls back to the main looper here; Realm throws
        // IllegalStateException when a listener is added on such a thread.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        seenOf(looper);
        Registration r = new Registration(target, listener, looper);
        r.last = snapshot(target);
        registrations.add(r);
    }

    /** Removes one listener of the target, or all of them when listener is null. */
    void removeListener(Object target, Object listener) {
        registrations.removeIf(r -> r.target == target && (listener == null || r.listener == listener));
    }

    private void scheduleNotifications() {
        Set<Looper> loopers = loopers();
        for (Registration r : registrations) loopers.add(r.looper);
        for (Looper l : loopers) {
            synchronized (pendingLoopers) {
                if (!pendingLoopers.add(l)) continue;
            }
            if (!new Handler(l).post(() -> deliver(l))) {
                // the looper has quit: forget it
                synchronized (pendingLoopers) { pendingLoopers.remove(l); }
                synchronized (seen) { seen.remove(l); }
                registrations.removeIf(r -> r.looper == l);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(Looper looper) {
        synchronized (pendingLoopers) { pendingLoopers.remove(looper); }
        advance(looper);
        for (Registration r : registrations) {
            if (r.looper != looper || !registrations.contains(r)) continue;
            Snapshot now = snapshot(r.target);
            ChangeSet changes = diff(r.last, now);
            if (changes.isEmpty()) continue;
            r.last = now;
            if (r.listener instanceof OrderedRealmCollectionChangeListener) {
                ((OrderedRealmCollectionChangeListener) r.listener).onChange(r.target, changes);
            } else {
                ((RealmChangeListener) r.listener).onChange(r.target);
            }
        }
    }

    synchronized Snapshot snapshot(Object target) {
        List<Object> items = new ArrayList<>();
        if (target instanceof RealmResults) items.addAll(((RealmResults<?>) target).current());
        else if (target instanceof RealmList) items.addAll(((RealmList<?>) target).copy());
        else if (target instanceof RealmObject) items.add(target);
        List<String> prints = new ArrayList<>();
        for (Object o : items) prints.add(print(o, 1));
        return new Snapshot(items, prints);
    }

    private String print(Object o, int depth) {
        if (!(o instanceof RealmObject)) return String.valueOf(o);
        RealmObject r = (RealmObject) o;
        if (r.realmDeleted) return "deleted";
        StringBuilder sb = new StringBuilder();
        for (FieldMeta fm : meta(o.getClass()).fields) {
            Object v = fm.get(o);
            if ("object".equals(fm.type)) {
                sb.append(v == null ? "null" : depth > 0 ? "{" + print(v, depth - 1) + "}" : "@" + ((RealmObject) v).realmRow);
            } else if ("list".equals(fm.type)) {
                sb.append('[');
                if (v instanceof RealmList) {
                    for (Object e : ((RealmList<?>) v).copy()) {
                        sb.append(depth > 0 ? "{" + print(e, depth - 1) + "}" : "@" + ((RealmObject) e).realmRow).append(',');
                    }
                }
                sb.append(']');
            } else if (v instanceof java.util.Date) {
                sb.append(((java.util.Date) v).getTime());
            } else if (v instanceof byte[]) {
                sb.append(Arrays.toString((byte[]) v));
            } else {
                sb.append(v);
            }
            sb.append('|');
        }
        return sb.toString();
    }

    /** Deletions (old indices), insertions and changes (new indices); moved elements count as deleted and inserted. */
    static ChangeSet diff(Snapshot before, Snapshot after) {
        IdentityHashMap<Object, List<Integer>> oldIndex = new IdentityHashMap<>();
        for (int i = 0; i < before.items.size(); i++) oldIndex.computeIfAbsent(before.items.get(i), k -> new ArrayList<>()).add(i);
        int n = after.items.size();
        int[] match = new int[n];
        for (int j = 0; j < n; j++) {
            List<Integer> l = oldIndex.get(after.items.get(j));
            match[j] = l == null || l.isEmpty() ? -1 : l.remove(0);
        }
        // keep the longest run of matches in increasing old order; the rest moved
        int[] len = new int[n];
        int[] prev = new int[n];
        int best = -1;
        for (int j = 0; j < n; j++) {
            prev[j] = -1;
            if (match[j] < 0) continue;
            len[j] = 1;
            for (int k = 0; k < j; k++) {
                if (match[k] >= 0 && match[k] < match[j] && len[k] + 1 > len[j]) {
                    len[j] = len[k] + 1;
                    prev[j] = k;
                }
            }
            if (best < 0 || len[j] > len[best]) best = j;
        }
        boolean[] keptNew = new boolean[n];
        boolean[] keptOld = new boolean[before.items.size()];
        for (int j = best; j >= 0; j = prev[j]) {
            keptNew[j] = true;
            keptOld[match[j]] = true;
        }
        List<Integer> deletions = new ArrayList<>();
        List<Integer> insertions = new ArrayList<>();
        List<Integer> changes = new ArrayList<>();
        for (int i = 0; i < keptOld.length; i++) if (!keptOld[i]) deletions.add(i);
        for (int j = 0; j < n; j++) {
            if (!keptNew[j]) insertions.add(j);
            else if (!before.prints.get(match[j]).equals(after.prints.get(j))) changes.add(j);
        }
        return new ChangeSet(deletions, insertions, changes);
    }

    static final class ChangeSet implements OrderedCollectionChangeSet {
        private final int[] deletions;
        private final int[] insertions;
        private final int[] changes;

        ChangeSet(List<Integer> deletions, List<Integer> insertions, List<Integer> changes) {
            this.deletions = toArray(deletions);
            this.insertions = toArray(insertions);
            this.changes = toArray(changes);
        }

        boolean isEmpty() {
            return deletions.length == 0 && insertions.length == 0 && changes.length == 0;
        }

        private static int[] toArray(List<Integer> l) {
            int[] a = new int[l.size()];
            for (int i = 0; i < a.length; i++) a[i] = l.get(i);
            return a;
        }

        private static Range[] ranges(int[] indices) {
            List<Range> out = new ArrayList<>();
            int i = 0;
            while (i < indices.length) {
                int start = indices[i];
                int length = 1;
                while (i + length < indices.length && indices[i + length] == start + length) length++;
                out.add(new Range(start, length));
                i += length;
            }
            return out.toArray(new Range[0]);
        }

        @Override public int[] getDeletions() { return deletions.clone(); }
        @Override public int[] getInsertions() { return insertions.clone(); }
        @Override public int[] getChanges() { return changes.clone(); }
        @Override public Range[] getDeletionRanges() { return ranges(deletions); }
        @Override public Range[] getInsertionRanges() { return ranges(insertions); }
        @Override public Range[] getChangeRanges() { return ranges(changes); }

        @Override public String toString() {
            return "deletions " + Arrays.toString(deletions) + ", insertions " + Arrays.toString(insertions) + ", changes " + Arrays.toString(changes);
        }
    }

    static <T> List<T> unmodifiable(List<T> l) {
        return Collections.unmodifiableList(l);
    }
}
