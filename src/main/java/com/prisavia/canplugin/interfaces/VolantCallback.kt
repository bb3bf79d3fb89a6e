/*
 * Listener contract with one change callback per value; each passes only the new reading, with
 * position in degrees and motor current as a Float.
 */
package com.prisavia.canplugin.interfaces

interface VolantCallback {
    fun onVersionVolantChange(versionVolant: Int)
    fun onDetectionVolantChange(detectionVolant: Int)
    fun onModeVolantChange(modeVolant: Int)
    fun onVitesseVolantChange(vitesseVolant: Int)
    fun onPositionChange(degres: Int)
    fun onCourantMoteurChange(courantMoteur: Float)
    fun onTemperatureMoteurChange(temperatureMoteur: Short)
}
