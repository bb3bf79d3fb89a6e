/*
 * Provides static entry points, called from Unity through JNI, for driving the steering-wheel
 * plugin. initVolant starts the plugin and registers a bus observer that turns each state into a
 * text message for the given Unity object and callback. deconnexionVolant unregisters that
 * observer, then disconnects the plugin. The other methods pass commands straight to VolantPlugin.
 */
package com.prisavia.canplugin.protocoles.autoguidageprotocole.volant

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.autoguidageprotocole.AutoguidageBus
import com.prisavia.canplugin.protocoles.autoguidageprotocole.VolantObserver

/** Pont JNI pour le pilotage du volant depuis Unity. */
object VolantBridge {

    /**
     * Holds the observer from the latest initVolant call. It is null before init and after
     * deconnexionVolant.
     */
    private var observer: VolantObserver? = null

    @JvmStatic
    fun initVolant(gameObject: String, callback: String) {
        VolantPlugin.initVolant()

        // Remplacer l'observeur précédent si re-appelé
        observer?.let { AutoguidageBus.removeObserver(it) }

        observer = VolantObserver { state ->
            val msg = "${state.positionDegres ?: "null"}|" +
                    "${state.modeVolant ?: "null"}|" +
                    "${state.detectionVolant ?: "null"}|" +
                    "${state.courantMoteur ?: "null"}|" +
                    "${state.temperatureMoteur ?: "null"}|" +
                    "${state.versionVolant ?: "null"}|" +
                    "${state.vitesseVolant ?: "null"}"

            BridgeUtils.sendToUnity(gameObject, callback, msg)
        }

        AutoguidageBus.addObserver(observer!!)
    }

    @JvmStatic
    fun deconnexionVolant() {
        // Removing the observer first stops state messages to Unity before the plugin disconnects.
        observer?.let { AutoguidageBus.removeObserver(it) }
        observer = null
        VolantPlugin.deconnexionVolant()
    }

    @JvmStatic
    fun modeAutomatique() {
        VolantPlugin.modeAutomatique()
    }

    @JvmStatic
    fun modeManuel() {
        VolantPlugin.modeManuel()
    }

    @JvmStatic
    fun requeteCourant() {
        VolantPlugin.requeteCourant()
    }

    @JvmStatic
    fun requeteTemperature() {
        VolantPlugin.requeteTemperature()
    }

    @JvmStatic
    fun requeteVersion() {
        VolantPlugin.requeteVersion()
    }

    @JvmStatic
    fun requeteResetPosition() {
        VolantPlugin.requeteResetPosition()
    }

    @JvmStatic
    fun degresGauche(degres: Int) {
        VolantPlugin.degresGauche(degres)
    }

    @JvmStatic
    fun degresDroite(degres: Int) {
        VolantPlugin.degresDroite(degres)
    }
}
