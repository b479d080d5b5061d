// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Date;

/**
 * The store file: one JSON document
 * {"schemaVersion": n, "nextRow": n, "classes": {name: {"javaClass", "primaryKey",
 * "fields": {field: type}, "rows": [{"@row": id, field: value}]}}}.
 * Types: string, int, bool, float, double, date (ms), binary (base64), object:Class (row id),
 * list:Class (row ids).
 */
final class RealmFile {
    private RealmFile() {}

    static JSONObject read(File file) {
        if (!file.isFile()) return null;
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (text.trim().isEmpty()) return null;
            return new JSONObject(text);
        } catch (IOException | JSONException e) {
            throw new io.realm.exceptions.RealmException("Cannot read the Realm file " + file, e);
        }
    }

    static void write(File file, JSONObject root) {
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new io.realm.exceptions.RealmException("Cannot write the Realm file " + file, e);
        }
    }

    /** Type name of a scalar Java type, "object"/"list" for links, null when not storable. */
    static String typeOf(Class<?> t) {
        if (t == String.class) return "string";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class) return "int";
        if (t == boolean.class || t == Boolean.class) return "bool";
        if (t == float.class || t == Float.class) return "float";
        if (t == double.class || t == Double.class) return "double";
        if (Date.class.isAssignableFrom(t)) return "date";
        if (t == byte[].class) return "binary";
        if (RealmList.class.isAssignableFrom(t)) return "list";
        if (RealmModel.class.isAssignableFrom(t)) return "object";
        return null;
    }

    /** A scalar value as stored in JSON. */
    static Object encode(Object v) {
        if (v == null) return JSONObject.NULL;
        if (v instanceof Date) return ((Date) v).getTime();
        if (v instanceof byte[]) return Base64.getEncoder().encodeToString((byte[]) v);
        if (v instanceof Float || v instanceof Double) {
            double d = ((Number) v).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? JSONObject.NULL : d;
        }
        if (v instanceof Number) return ((Number) v).longValue();
        return v;
    }

    /** A stored JSON scalar as the given type name (dynamic values: Long, Double, Boolean, String, Date, byte[]). */
    static Object decodeDynamic(Object j, String type) {
        if (j == null || j == JSONObject.NULL) return null;
        switch (type) {
            case "string": return String.valueOf(j);
            case "int": return j instanceof Number ? ((Number) j).longValue() : Long.parseLong(String.valueOf(j));
            case "bool": return j instanceof Boolean ? j : Boolean.parseBoolean(String.valueOf(j));
            case "float":
            case "double": return j instanceof Number ? ((Number) j).doubleValue() : Double.parseDouble(String.valueOf(j));
            case "date": return new Date(((Number) j).longValue());
            case "binary": return Base64.getDecoder().decode(String.valueOf(j));
            default: return j;
        }
    }

    /** A dynamic value (or JSON scalar) converted to a Java field type. */
    static Object toJava(Object v, Class<?> t) {
        if (v == JSONObject.NULL) v = null;
        if (v == null) {
            if (!t.isPrimitive()) return null;
            if (t == boolean.class) return false;
            if (t == int.class) return 0;
            if (t == long.class) return 0L;
            if (t == short.class) return (short) 0;
            if (t == byte.class) return (byte) 0;
            if (t == float.class) return 0f;
            if (t == double.class) return 0d;
            return null;
        }
        if (t == String.class) return String.valueOf(v);
        if (t == int.class || t == Integer.class) return ((Number) v).intValue();
        if (t == long.class || t == Long.class) return ((Number) v).longValue();
        if (t == short.class || t == Short.class) return ((Number) v).shortValue();
        if (t == byte.class || t == Byte.class) return ((Number) v).byteValue();
        if (t == float.class || t == Float.class) return ((Number) v).floatValue();
        if (t == double.class || t == Double.class) return ((Number) v).doubleValue();
        if (t == boolean.class || t == Boolean.class) return v instanceof Boolean ? v : Boolean.parseBoolean(String.valueOf(v));
        if (Date.class.isAssignableFrom(t)) return v instanceof Date ? v : new Date(((Number) v).longValue());
        if (t == byte[].class) return v instanceof byte[] ? v : Base64.getDecoder().decode(String.valueOf(v));
        return v;
    }

    static JSONArray array(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }
}
