package com.dallero.blackboard.utilities

import android.content.Context
import android.util.Patterns
import android.widget.Toast
import com.dallero.blackboard.R
import java.util.Locale

/**
 * Checks the registration form's fields one at a time. Each check that fails shows its own
 * message as a toast and returns false, so the caller stops at the first bad field.
 */
class Validator(private val context: Context) {

    fun isEmailValid(email: String): Boolean =
        check(Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches(), R.string.invalid_email)

    // A serial is letters and digits, optionally grouped with dashes.
    fun isSerialValid(serial: String): Boolean =
        check(serial.trim().matches(Regex("[A-Za-z0-9]+(-[A-Za-z0-9]+)*")), R.string.invalid_serial)

    // The country must be one the picker offers: a country name known to Locale in the default
    // language.
    fun isCountryValid(country: String): Boolean {
        val name = country.trim()
        val known = Locale.getISOCountries().any { Locale("", it).displayCountry.equals(name, ignoreCase = true) }
        return check(name.isNotEmpty() && known, R.string.invalid_country)
    }

    private fun check(valid: Boolean, errorRes: Int): Boolean {
        if (!valid) Toast.makeText(context, context.getString(errorRes), Toast.LENGTH_LONG).show()
        return valid
    }
}
