/*
 * Collects an email, serial and country, checks them, and registers the product through
 * ProductRegistrationVM, then opens ArchiveActivity. Flags kept in KDISharedPrefs carry state
 * across launches: firstRun opens WalkthroughActivity once, skipCount bypasses this screen once it
 * reaches three, and productRegistered is set on success. onCreate fills the country from the
 * device locale and wires the buttons, so all other work happens in click listeners and the
 * registration callback.
 */
package com.dallero.blackboard.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.dallero.blackboard.R
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.dallero.blackboard.utilities.Validator
import com.dallero.blackboard.viewmodel.ProductRegistrationVM
import com.mukesh.countrypicker.CountryPicker
import com.mukesh.countrypicker.CountryPickerListener

class ProductRegistrationActivity : AppCompatActivity() {

    /**
     * Sets up the initial view
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_registration)

        setupOnClickListeners()

        // Update country editText with default device. Individual users can change the default
        val countryEditText = findViewById<EditText>(R.id.countryEditText)
        val resources = resources
        val configuration = resources.configuration
        // The primary locale's displayCountry is the country name in the user's language; it only
        // pre-fills the field, which the user can still change.
        val locale = configuration.locale
        countryEditText.setText(locale.displayCountry, TextView.BufferType.NORMAL)

        // Start the walkthrough activity if first time app is run
        if (KDISharedPrefs(this).firstRun) {
            // The flag is cleared before the walkthrough starts, so it is shown on the first
            // launch only.
            KDISharedPrefs(this).firstRun = false
            val intent = Intent(this.applicationContext, WalkthroughActivity::class.java)
            this.startActivity(intent)
        }

        // If registration has already been skipped 3 times, go straight to the home activity
        if (KDISharedPrefs(this).skipCount >= 3) {
            startHomeActivity()
        }
    }

    internal fun startHomeActivity() {
        startActivity(Intent(this, ArchiveActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from ArchiveActivity does not
        // return here.
        finish()
    }

    /**
     * Sets up click listeners
     */
    private fun setupOnClickListeners() {
        // Register button click listener
        findViewById<Button>(R.id.submitButton).setOnClickListener {
            // The checks run in order, and the first failing one ends the click before the
            // progress bar shows or any request is made.
            val validator = Validator(this@ProductRegistrationActivity)

            // Make sure email entered is valid
            val emailEditText = findViewById<EditText>(R.id.emailEditText)
            val isEmailValid = validator.isEmailValid(emailEditText.text.toString())
            if (!isEmailValid) return@setOnClickListener

            // Make sure serial entered is valid
            val serialEditText = findViewById<EditText>(R.id.serialEditText)
            val isSerialValid = validator.isSerialValid(serialEditText.text.toString())
            if (!isSerialValid) return@setOnClickListener

            // Make sure country entered is valid
            val countryEditText = findViewById<EditText>(R.id.countryEditText)
            val isCountryValid = validator.isCountryValid(countryEditText.text.toString())
            if (!isCountryValid) return@setOnClickListener

            // Show the progress bar
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.VISIBLE

            // Get the values for the text fields
            val email = findViewById<EditText>(R.id.emailEditText).text.toString().trim { it <= ' ' }
            val serial = findViewById<EditText>(R.id.serialEditText).text.toString().trim { it <= ' ' }
            val country = findViewById<EditText>(R.id.countryEditText).text.toString().trim { it <= ' ' }
            val updatesAccepted = findViewById<CheckBox>(R.id.checkBox).isChecked

            // Register device
            val vm = ProductRegistrationVM(this@ProductRegistrationActivity)
            // The callback gets a Boolean result; the progress bar is hidden in either case, and a
            // failure leaves the user here with a toast so they can try again.
            vm.registerDevice(email, serial, country, updatesAccepted) { isRegistered ->
                // Hide progress bar
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.GONE

                when (isRegistered) {
                    true -> {
                        KDISharedPrefs(this@ProductRegistrationActivity).productRegistered = true
                        startHomeActivity()
                    }
                    else -> Toast.makeText(this@ProductRegistrationActivity,
                                    this@ProductRegistrationActivity.getString(R.string.register_fail),
                                    Toast.LENGTH_LONG).show()
                }
            }
        }

        // Help button click listener
        findViewById<ImageButton>(R.id.serialInfoButton).setOnClickListener {
            val builder = AlertDialog.Builder(
                    this@ProductRegistrationActivity,
                    android.R.style.Theme_DeviceDefault_Light_Dialog
            )
            // dialog is a var because the Done lambda reads it when clicked, which is after the
            // reassignment below, so it dismisses the dialog that is actually shown.
            var dialog: AlertDialog? = builder.create()

            // Build the dialog
            builder.setView(layoutInflater.inflate(R.layout.dialog_help_registration, null))
                    .setPositiveButton(R.string.done) { _, _ -> dialog?.dismiss() }
            dialog = builder.create()

            // Show the dialog
            dialog!!.setOnShowListener { _ ->
                val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                positiveButton.setTextColor(resources.getColor(R.color.colorPrimary))
            }
            dialog.show()
        }

        // Skip button click listener
        findViewById<Button>(R.id.skipButton).setOnClickListener {
            // Increment skip count
            KDISharedPrefs(this@ProductRegistrationActivity).skipCount = KDISharedPrefs(this@ProductRegistrationActivity).skipCount + 1

            startHomeActivity()
        }

        // Country editText click listener
        findViewById<EditText>(R.id.countryEditText).setOnClickListener {
            // The picker returns the country's name, code, dial code and flag; only the name is
            // written into the field before the picker is dismissed.
            val picker = CountryPicker.newInstance(getString(R.string.select_country))
            picker.setListener(object : CountryPickerListener {
                @Override
                override fun onSelectCountry(name: String, code: String, dialCode: String, flagDrawableResID: Int) {
                    findViewById<EditText>(R.id.countryEditText).setText(name, TextView.BufferType.NORMAL)
                    picker.dismiss()
                }
            })

            // The tag "COUNTRY_PICKER" names the picker fragment in the support fragment manager.
            picker.show(supportFragmentManager, "COUNTRY_PICKER")
        }
    }
}
