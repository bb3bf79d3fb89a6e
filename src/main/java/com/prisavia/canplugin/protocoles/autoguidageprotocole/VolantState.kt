package com.prisavia.canplugin.protocoles.autoguidageprotocole

/**
 * Représente l’état actuel du volant.
 * Toutes les valeurs sont nullables.
 */
data class VolantState(
    val positionDegres: Int? = null,
    val modeVolant: Int? = null,
    val detectionVolant: Int? = null,
    val courantMoteur: Float? = null,
    val temperatureMoteur: Short? = null,
    val versionVolant: Int? = null,
    val vitesseVolant: Int? = null
)
