/*
 * Checks that the attributions screen loads its bundled HTML page from the app's assets into its
 * WebView, and that it titles the action bar with the attributions string.
 */
package com.dallero.blackboard

import android.webkit.WebView
import com.dallero.blackboard.activities.AttributesActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The attributions screen shows the bundled attributions page. */
@RunWith(RobolectricTestRunner::class)
class AttributesActivityTest {
    @Test
    fun showsTheBundledAttributionsPage() {
        val activity = Robolectric.buildActivity(AttributesActivity::class.java).setup().get()
        // The WebView shadow records the last URL handed to it, so nothing has to be rendered to
        // check what was loaded.
        val url = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals("file:///android_asset/attributions.html", url)
        assertEquals(activity.getString(R.string.attributions), activity.supportActionBar!!.title)
    }
}
