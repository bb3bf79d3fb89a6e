/*
 * Connects the FMC7T old-FMA section protocol to a Unity caller. init registers one
 * SectionObserver on SectionBus that formats each section update and sends it to the given game
 * object and callback through BridgeUtils.sendToUnity, then starts the protocol. deconnexion
 * removes that observer and stops the protocol. The other methods pass section data and mode
 * switches straight to Fmc7tOldFma.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc7t_oldfma

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionObserver

object Fmc7tOldFmaBridge {

    private var observer: SectionObserver? = null
    private var goName = ""
    private var cbName = ""

    @JvmStatic
    fun init(gameObject: String, sectionCallback: String) {

        // Any observer left from an earlier init is removed before the new one is added, so
        // calling init again switches the target instead of sending each update twice.
        goName = gameObject
        cbName = sectionCallback

        // Nettoyage ancien observer
        observer?.let { SectionBus.removeObserver(it) }

        // Création observer
        observer = object : SectionObserver {
            override fun onSectionUpdate(general: Int, etat: IntArray) {

                // The message is general, a pipe, then the state values separated by single spaces
                // with no trailing space: general 1 with etat [1, 0, 1] gives "1|1 0 1", and an
                // empty etat gives "1|".
                val msg = buildString {
                    append(general)
                    append('|')
                    etat.forEachIndexed { i, v ->
                        append(v)
                        if (i < etat.lastIndex) append(' ')
                    }
                }

                BridgeUtils.sendToUnity(
                    gameObject,
                    sectionCallback,
                    msg
                )
            }
        }

        // Abonnement au bus
        SectionBus.addObserver(observer!!)
        // Init protocole FMC7T old fma
        Fmc7tOldFma.initFmc7tOldFma()
    }


    @JvmStatic
    fun deconnexion() {
        observer?.let { SectionBus.removeObserver(it) }
        // Cleared so that a second deconnexion, or a later init, has no observer left to remove.
        observer = null
        Fmc7tOldFma.deconnexionFmc7tOldFma()
    }

    @JvmStatic
    fun envoiDonneesSection(etat: IntArray) {
        Fmc7tOldFma.envoiDonneesSection(etat)
    }

    @JvmStatic
    fun startModeAuto() {
        Fmc7tOldFma.startModeAuto()
    }

    @JvmStatic
    fun startModeManuel() {
        Fmc7tOldFma.startModeManuel()
    }

}
