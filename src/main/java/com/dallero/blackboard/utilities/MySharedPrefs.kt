/*
 * Wraps one private SharedPreferences file in three typed properties; every getter reads the file
 * with a default, and every setter saves it with apply(), which writes to disk in the background.
 */
package com.dallero.blackboard.utilities

import android.content.Context
import android.content.SharedPreferences

class MySharedPrefs(context: Context) {

    private var prefs: SharedPreferences = context.getSharedPreferences("blackboard_prefs", Context.MODE_PRIVATE)

    private val _productRegistration = "product_registered"
    var productRegistered: Boolean
        get() = prefs.getBoolean(_productRegistration, false)
        set(value) = prefs.edit().putBoolean(_productRegistration, value).apply()

    private val _firstRun = "first_run"
    /**
     * Reads true until something stores false.
     */
    var firstRun: Boolean
        get() = prefs.getBoolean(_firstRun, true)
        set(value) = prefs.edit().putBoolean(_firstRun, value).apply()

    private val _skipCount = "skip_count"
    /**
     * Reads 0 until a count has been stored.
     */
    var skipCount: Int
        get() = prefs.getInt(_skipCount, 0)
        set(value) = prefs.edit().putInt(_skipCount, value).apply()



}
