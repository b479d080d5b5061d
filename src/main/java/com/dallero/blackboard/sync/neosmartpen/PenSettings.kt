/*
 * Holds four pen settings read from a JSON object shaped like the sample above; the companion
 * object names the JSON keys, including those the secondary constructor reads.
 */
package com.dallero.blackboard.sync.neosmartpen

import org.json.JSONObject

//{"hover_onoff":false,"auto_power_onoff":true,"beep":true,"sensitivity":50,
// "auto_power_off_time":5,"pencap_onoff":true,"pen_color":0}
data class PenSettings(
	val penTip: Boolean,
	val penSound: Boolean,
	val penCap: Boolean,
	val timeout: Int
) {
	/**
	 * Uses org.json's strict getters, which throw JSONException when a key is absent or holds the
	 * wrong type, so a partial settings object fails instead of defaulting.
	 */
	constructor(json: JSONObject): this(
		json.getBoolean(KEY_AUTO_POWER_ON),
		json.getBoolean(KEY_BEEP),
		json.getBoolean(KEY_PEN_CAP_ON),
		json.getInt(KEY_AUTO_POWER_OFF_TIME)
	)

	companion object {
		const val KEY_PEN_CAP_ON          : String = "pencap_onoff"
		const val KEY_HOVER_MODE          : String = "hover_onoff"
		const val KEY_BEEP                : String = "beep"
		const val KEY_AUTO_POWER_ON       : String = "auto_power_onoff"
		const val KEY_SENSITIVITY         : String = "sensitivity"
		const val KEY_MAC_ADDRESS         : String = "mac_address"
		const val KEY_PEN_COLOR            : String = "pen_color"
		const val KEY_AUTO_POWER_OFF_TIME     : String = "auto_power_off_time"
		const val KEY_PASSWORD            : String = "password"
	}
}
