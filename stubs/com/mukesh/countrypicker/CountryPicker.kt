// Stand-in for the country picker library (not served): a dialog listing the countries that
// java.util.Locale knows, by display name in the default locale, sorted. Picking one reports its
// name and ISO code; Locale knows no dialling codes or flags, so those come as "" and 0.
package com.mukesh.countrypicker

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.util.Locale

class CountryPicker : DialogFragment() {
    private var listener: CountryPickerListener? = null

    /** (display name, ISO code) of every country Locale knows. */
    val countries: List<Pair<String, String>> by lazy {
        Locale.getISOCountries()
            .map { Locale("", it).displayCountry to it }
            .filter { it.first.isNotBlank() }
            .sortedBy { it.first }
    }

    fun setListener(listener: CountryPickerListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(arguments?.getString(DIALOG_TITLE))
            .setItems(countries.map { it.first }.toTypedArray()) { _, which ->
                val (name, code) = countries[which]
                listener?.onSelectCountry(name, code, "", 0)
            }
            .create()
    }

    companion object {
        private const val DIALOG_TITLE = "dialogTitle"

        @JvmStatic
        fun newInstance(dialogTitle: String): CountryPicker {
            return CountryPicker().apply {
                arguments = Bundle().apply { putString(DIALOG_TITLE, dialogTitle) }
            }
        }
    }
}
