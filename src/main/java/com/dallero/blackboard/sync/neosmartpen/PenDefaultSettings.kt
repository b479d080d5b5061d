/*
 * Walks a pen's settings toward fixed defaults one setting per round trip. applyDefaults sends a
 * single change for the first setting that differs, and each later settings report passed to
 * isApplyingSettings triggers the next change. Once nothing differs, the applying flag clears.
 */
package com.dallero.blackboard.sync.neosmartpen

class PenDefaultSettings {
    private var _currentSettings : PenSettings? = null
    private var _applyingDefaults = false

    /**
     * The return value is the flag after this step; it is false once no setting differs, or when
     * no run was started.
     */
    fun isApplyingSettings(newSettings: PenSettings, penService: PenConnectionService.PenBinder) : Boolean {
        _currentSettings = newSettings
        if (_applyingDefaults) {
            applyDefaults(penService)
        }
        return _applyingDefaults
    }

    fun areSettingsDefault() : Boolean {
        return _currentSettings == defaults
    }

    /**
     * This does nothing until a settings report has been stored.
     */
    fun applyDefaults(penService: PenConnectionService.PenBinder) {
        _currentSettings?.let {
            _applyingDefaults = true
            if (it.timeout != defaults.timeout) {
                penService.setPenInactivityShutdown(defaults.timeout.toShort())
            } else if (it.penCap != defaults.penCap) {
                penService.setPowerOnPenCap(defaults.penCap)
            }  else if (it.penTip != defaults.penTip) {
                penService.setAutoPowerOn(defaults.penTip)
            } else if (it.penSound != defaults.penSound) {
                penService.setAllowBeep(defaults.penSound)
            } else if (it.timeout != defaults.timeout) {
                penService.setPenInactivityShutdown(defaults.timeout.toShort())
            } else {
                _applyingDefaults = false
            }
        }
    }
    companion object {
        private val defaults: PenSettings by lazy {
            PenSettings(
                true, true, true, 60
            )
        }
    }


}
