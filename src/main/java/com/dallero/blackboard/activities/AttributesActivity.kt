/*
 * Shows a bundled HTML attributions page in a WebView under an attributions title.
 */
package com.dallero.blackboard.activities

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.dallero.blackboard.R

class AttributesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_attributes)

        val webView = findViewById<WebView>(R.id.webView)
        webView.loadUrl("file:///android_asset/attributions.html")
        supportActionBar?.title = getString(R.string.attributions)
        supportActionBar?.setHomeButtonEnabled(true)
    }

}
