/*
 * Application entry point that prepares shared state before any screen runs. A weak reference to
 * the app context is kept for static access. Image and database files are moved to app-specific
 * external storage once, and Realm is then pointed at that directory. Crash and analytics
 * collection follow the stored consent, and the pen controller and auto-connector start here.
 */
package com.dallero.blackboard.activities

import android.app.Application
import android.content.Context
import android.content.res.Resources

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dallero.blackboard.services.PenAutoConnector
import com.dallero.blackboard.utilities.KDIMigration
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.dallero.blackboard.utilities.Utilities

import io.realm.Realm
import io.realm.RealmConfiguration

import java.io.IOException
import java.lang.ref.WeakReference

import kotlin.system.exitProcess

import kr.neolab.sdk.pen.IPenCtrl
import kr.neolab.sdk.pen.PenCtrl

class BlackBoardApp: Application() {
    companion object {
        /**
         * Set first in onCreate. resources uses !!, so it throws if read before that or after the
         * reference is cleared.
         */
        private lateinit var context: WeakReference<Context>


        val appContext: WeakReference<Context>
            get() = context

        val resources: Resources
            get() = context.get()!!.resources
    }

    private lateinit var autoConnector: PenAutoConnector
    lateinit var penController: IPenCtrl

    override fun onCreate() {
        super.onCreate()
        context = WeakReference(this)
        // The migration runs once. The flag is set only after both moves succeed, and an
        // IOException ends the process instead of opening Realm against a half-moved store.
        if (!KDISharedPrefs(this).isStorageExternal) {
            try {
                Utilities.moveImageDataToAppSpecificExternalStorage(applicationContext)
                Utilities.moveDBToAppSpecificExternalStorage(applicationContext)
                KDISharedPrefs(this).isStorageExternal = true
            } catch (e: IOException) {
                e.printStackTrace()
                exitProcess(-1)
            }
        }
        Realm.init(applicationContext)
        // This must follow the storage move because Realm now opens from getExternalFilesDir. A
        // schema change needs a higher schemaVersion and a matching step in KDIMigration.
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .directory(applicationContext.getExternalFilesDir(null))
                .schemaVersion(9)
                .migration(KDIMigration())
                .build()
        )
        // Both Crashlytics and Analytics follow the single reportCrashes preference, which
        // CrashConsentActivity sets.
        if (KDISharedPrefs(this).reportCrashes) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)
        } else {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false)
        }


        // The pen controller is a shared instance bound to the application context. Its
        // duplicate-connection broadcast is registered here and unregistered in onTerminate.
        penController = PenCtrl.getInstance().apply {
            setContext(applicationContext)
            registerBroadcastBTDuplicate()
        }
        autoConnector = PenAutoConnector().also { it.startAutoConnect() }
    }

    override fun onTerminate() {
        penController.unregisterBroadcastBTDuplicate()
        autoConnector.stop()
        super.onTerminate()
    }
}
