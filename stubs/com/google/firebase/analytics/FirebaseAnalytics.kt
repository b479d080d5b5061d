// Stand-in for Firebase Analytics (an analytics service, not served): keeps the collection switch
// the app sets at start-up and sends nothing anywhere.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    /** Whether the app has switched collection on; nothing is collected either way. */
    @Volatile
    private var collectionEnabled = true

    fun isAnalyticsCollectionEnabled(): Boolean = collectionEnabled

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
