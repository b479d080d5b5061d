// Stand-in for Realm Java 4.x (not served: its native core cannot load on a desktop JVM), written from the app's calls.
package io.realm.exceptions;

/** General store error. */
public class RealmException extends RuntimeException {
    public RealmException(String message) { super(message); }
    public RealmException(String message, Throwable cause) { super(message, cause); }
}
