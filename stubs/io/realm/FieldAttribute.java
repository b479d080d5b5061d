// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm;

/** Attributes of a field added through the dynamic schema. */
public enum FieldAttribute { REQUIRED }
