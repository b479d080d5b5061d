/*
 * Wraps the app's default SharedPreferences with typed properties, one per stored setting. Each
 * getter reads with a fixed default, and each setter writes through apply(), which updates the
 * in-memory value at once and saves to disk in the background. The init block seeds two keys on
 * first use so later reads see derived values instead of defaults. Key names live in the companion
 * object, and some of them are public so other classes can use the same keys.
 */
package com.dallero.blackboard.utilities

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.BlackBoardApp

/**
 * The default context comes from the application and throws if that reference is empty.
 */
class KDISharedPrefs(context: Context = BlackBoardApp.appContext.get()!!) {

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    var productRegistered: Boolean
        get() = prefs.getBoolean(_productRegistration, false)
        set(value) = prefs.edit().putBoolean(_productRegistration, value).apply()

    var havePromptedToRegister: Boolean
        get() = prefs.getBoolean(_havePromptedToRegister, false)
        set(value) = prefs.edit().putBoolean(_havePromptedToRegister, value).apply()

    /**
     * Defaults to true, so a fresh install reads as a first run until this is set to false.
     */
    var firstRun: Boolean
        get() = prefs.getBoolean(_firstRun, true)
        set(value) = prefs.edit().putBoolean(_firstRun, value).apply()

    var skipCount: Int
        get() = prefs.getInt(_skipCount, 0)
        set(value) = prefs.edit().putInt(_skipCount, value).apply()

    /**
     * A null stored string is turned into an empty string, so callers never get null.
     */
    var penMacAddress: String
        get() = prefs.getString(PEN_MAC_ADDRESS,"") ?: ""
        set(value) = prefs.edit().putString(PEN_MAC_ADDRESS, value).apply()

    var captionImages : Boolean
        get() = prefs.getBoolean(CAPTION_IMAGES, true)
        set(value) = prefs.edit().putBoolean(CAPTION_IMAGES, value).apply()

    var consentCollected : Boolean
        get() = prefs.getBoolean(CONSENT_COLLECTED, false)
        set(value) = prefs.edit().putBoolean(CONSENT_COLLECTED, value).apply()

    var reportCrashes: Boolean
        get() = prefs.getBoolean(REPORT_CRASHES, false)
        set(value) = prefs.edit().putBoolean(REPORT_CRASHES, value).apply()

    // This function returns if the storage is external or internal
    var isStorageExternal : Boolean
        get() = prefs.getBoolean(STORAGE_EXTERNAL, false)
        set(value) = prefs.edit().putBoolean(STORAGE_EXTERNAL, value).apply()

    /**
     * The value is stored as a string but read as an integer. A stored value that is not numeric
     * makes toInt throw NumberFormatException.
     */
    var inkExportDimen : Int
        get() {
            val size : String = prefs.getString(INK_EXPORT_SIZE, "1000")!!
            return size.toInt()
        }
        set(value) {
            prefs.edit().putString(INK_EXPORT_SIZE, value.toString()).apply()
        }

    var penPasscode : String
        get() {
            return prefs.getString(PEN_PASSCODE, "") ?: ""
        }
        set(value) {
            prefs.edit().putString(PEN_PASSCODE, value).apply()
        }

    var autoScroll : Boolean
        get() {
            return prefs.getBoolean(AUTO_SCROLL, false)
        }
        set(value) {
            prefs.edit().putBoolean(AUTO_SCROLL, value).apply()
        }

    /**
     * Writes a default export size from the first entry of the resource array so a value is stored
     * before any getter runs.
     */
    init {
        if(!prefs.contains(INK_EXPORT_SIZE)) {
            prefs.edit().putString(INK_EXPORT_SIZE, context.resources.getStringArray(R.array.ink_export_dimens)[0]).apply()
        }

        // Installs that already ran before this key existed are treated as already prompted,
        // because the flag is seeded with the inverse of firstRun.
        if(!prefs.contains(_havePromptedToRegister)) {
            prefs.edit().putBoolean(_havePromptedToRegister, !prefs.getBoolean(_firstRun, true)).apply()
        }
    }

    companion object {

        // software prefs
        private const val _productRegistration = "product_registered"
        private const val _havePromptedToRegister = "have_prompted_to_register"
        private const val _firstRun = "first_run"
        private const val _skipCount = "skip_count"

        private const val CAPTION_IMAGES = "pref_caption_images"
        private const val CONSENT_COLLECTED = "did_collect_consent"
        const val REPORT_CRASHES = "pref_report_crashes"

        private const val INK_EXPORT_SIZE = "pref_ink_export_size"
        private const val STORAGE_EXTERNAL = "storage_external"
        private const val AUTO_SCROLL = "pref_auto_scroll"

        // pen prefs
        const val PEN_MAC_ADDRESS = "pen_mac"
        const val PEN_PASSCODE = "pref_pen_passcode"
        const val PEN_BATTERY = "pref_battery"
        const val PEN_FW_VERSION = "pref_fw_version"
        const val PEN_BEEP = "pref_pen_beep"
        const val PEN_CAP_ON = "pref_pen_cap_power"
        const val PEN_TIMEOUT = "pref_pen_shutdown_time"
        const val PEN_OFFLINE_SAVE = "pref_pen_save_offline"
        const val PEN_TIP_ON = "pref_pen_auto_on"
    }
}
