// Stand-in for the country picker library (not served): the listener the picker reports a choice to.
package com.mukesh.countrypicker

interface CountryPickerListener {
    fun onSelectCountry(name: String, code: String, dialCode: String, flagDrawableResID: Int)
}
