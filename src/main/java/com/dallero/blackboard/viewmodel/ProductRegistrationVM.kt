package com.dallero.blackboard.viewmodel

import android.content.Context
import android.net.Uri
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONException
import org.json.JSONObject

/**
 * Volley delivers responses on the main thread, so onRegistration runs there.
 */
class ProductRegistrationVM(val context: Context) {

    fun registerDevice(email: String, serial: String, country: String, sendOffer: Boolean,
                       onRegistration: (Boolean) -> Unit) {

        // The flag is sent as the literal text "true" or "false".
        val noti = if (sendOffer) "true" else "false"
        val queue = Volley.newRequestQueue(context)
        // Query values are encoded so that characters like '&', '+' or spaces don't break the URL.
        val url = "${System.getProperty(WEBHOOK_URL_PROPERTY, DEFAULT_WEBHOOK_URL)}?email=${Uri.encode(email)}&serial=${Uri.encode(serial)}&country=${Uri.encode(country)}&subscriber=$noti"


        // Request a string response from the provided URL.
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener { response ->
                Log.d("RegistrationLog",response.toString())
                // One request per queue, so its dispatcher threads are stopped once it is answered.
                queue.stop()
                val jobj = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                // Only a status of exactly "success" reports true; any other value, no status or a
                // body that is not JSON reports false.
                if (jobj.opt("status") == "success") {
                    onRegistration(true)
                } else {
                    onRegistration(false)
                }
            },
            Response.ErrorListener { error ->
                Log.d("RegistrationLogError",error.toString())
                queue.stop()
                // Network and HTTP errors also report false, so each request yields one result.
                onRegistration(false)
            })


        // Add the request to the RequestQueue.
        queue.add(stringRequest)



    }

    companion object {
        /** System property that points registration at another webhook (a local stand-in in runs and tests). */
        const val WEBHOOK_URL_PROPERTY = "blackboard.registration.webhook"
        const val DEFAULT_WEBHOOK_URL = "https://hooks.zapier.com/hooks/catch/YOUR_HOOK_ID/YOUR_HOOK_KEY/"
    }
}
