/*
 * Bridges section updates to Unity and forwards commands to Fmc7tOld. `init` subscribes one
 * SectionObserver to SectionBus, replacing any earlier one. That observer turns each update into a
 * text payload and sends it through BridgeUtils.sendToUnity to the given game object and callback.
 * `deconnexion` unsubscribes the observer before tearing down.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc7t_old

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionObserver

object Fmc7tOldBridge {

    /**
     * Kept so the next init or deconnexion can remove this exact instance from SectionBus;
     * otherwise repeated init calls would stack observers and send duplicate messages.
     */
    private var observer: SectionObserver? = null
    private var goName = ""
    private var cbName = ""

    @JvmStatic
    fun init(gameObject: String, sectionCallback: String) {

        goName = gameObject
        cbName = sectionCallback

        // Nettoyage si ancien observer
        observer?.let { SectionBus.removeObserver(it) }

        // Nouvel observer
        observer = object : SectionObserver {
            override fun onSectionUpdate(general: Int, etat: IntArray) {
                // Format simple : "GENERAL|v1 v2 ... vN"
                val payload = buildString {
                    append(general)
                    append('|')
                    etat.forEachIndexed { i, v ->
                        append(v)
                        // A space goes only between values, so the payload never ends with a
                        // trailing space.
                        if (i < etat.lastIndex) append(' ')
                    }
                }

                BridgeUtils.sendToUnity(
                    gameObject,
                    sectionCallback,
                    payload
                )
            }
        }

        // The observer is registered before Fmc7tOld.initFmc7tOld runs, so updates raised during
        // that initialisation are already forwarded.
        SectionBus.addObserver(observer!!)
        // Initialise la version Old
        Fmc7tOld.initFmc7tOld()
    }

    @JvmStatic
    fun deconnexion() {
        observer?.let { SectionBus.removeObserver(it) }
        // Cleared so a later deconnexion without init does not try to remove the observer twice.
        observer = null
        Fmc7tOld.deconnexionFmc7tOld()
    }

    @JvmStatic
    fun envoiDonneesSection(etat: IntArray) {
        Fmc7tOld.envoiDonneesSection(etat)
    }

    @JvmStatic
    fun startModeAuto() {
        Fmc7tOld.startModeAuto()
    }

    @JvmStatic
    fun startModeManuel() {
        Fmc7tOld.startModeManuel()
    }
}
