/*
 * A dialog-only screen that asks once whether crash reports may be sent. The companion function
 * launches it only while no answer is stored. A yes or no writes both reportCrashes and
 * consentCollected and closes the screen, and BlackBoardApp reads reportCrashes on later starts.
 */
package com.dallero.blackboard.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity

import com.dallero.blackboard.R
import com.dallero.blackboard.utilities.KDISharedPrefs

class CrashConsentActivity: AppCompatActivity() {

    /**
     * Held so onResume can tell whether the dialog is still on screen.
     */
    private var dialog: AlertDialog? = null

    companion object {
        fun requestConsentIfNeeded(context: Context) {
            if (!KDISharedPrefs(context).consentCollected) {
                context.startActivity(Intent(context, CrashConsentActivity::class.java))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Shown in onResume so the dialog returns after the privacy policy is viewed. It is not
        // cancelable, so only yes or no finishes the screen. One still showing is not shown again.
        if (dialog?.isShowing != true) requestSendCrashReports(this)
    }

    /**
     * Any button dismisses the dialog. The privacy-policy button opens the URL in another app, and
     * onResume shows a new dialog when the user comes back.
     */
    fun requestSendCrashReports(context: Context) {
        dialog = AlertDialog.Builder(context)
            .setTitle(R.string.crash_title)
            .setMessage(R.string.crash_justification)
            .setCancelable(false)
            .setNeutralButton(R.string.privacy_policy) { _, _ ->
                val urlIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(context.getString(R.string.privacy_policy_url))
                )
                context.startActivity(urlIntent)
            }
            .setPositiveButton(R.string.yes) { _, _ ->
                val prefs = KDISharedPrefs(this)
                prefs.reportCrashes = true
                // Storing consentCollected stops requestConsentIfNeeded from launching this screen
                // again, whatever the answer.
                prefs.consentCollected = true
                finish()
            }
            .setNegativeButton(R.string.no) { _, _ ->
                val prefs = KDISharedPrefs(this)
                prefs.reportCrashes = false
                prefs.consentCollected = true
                finish()
            }
            .show()
    }
}
