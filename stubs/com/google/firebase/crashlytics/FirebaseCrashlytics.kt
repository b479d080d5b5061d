// Stand-in for Firebase Crashlytics (a crash-reporting service, not served): keeps the collection
// switch the app sets at start-up and reports nothing anywhere.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    /** Whether the app has switched collection on; nothing is reported either way. */
    @Volatile
    private var collectionEnabled = true

    fun isCrashlyticsCollectionEnabled(): Boolean = collectionEnabled

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
