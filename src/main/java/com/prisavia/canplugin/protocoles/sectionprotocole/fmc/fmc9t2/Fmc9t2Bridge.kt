/*
 * Connects a Unity object to the Fmc9t2 module. init stores the target names, replaces any earlier
 * SectionBus observer with one that forwards each section update to Unity as text, then starts
 * Fmc9t2. The remaining methods pass commands straight to Fmc9t2, and deconnexion unregisters the
 * observer before disconnecting the module.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc9t2

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionObserver

/**
 * Pont Unity → Fmc9t2
 * Utilise SectionBus pour recevoir les notifications et envoyer à Unity.
 */
object Fmc9t2Bridge {

    private var observer: SectionObserver? = null
    private var goName = ""
    private var cbName = ""

    @JvmStatic
    fun init(gameObject: String, sectionCallback: String) {
        goName = gameObject
        cbName = sectionCallback

        // Removing the previous observer first means calling init again leaves only one observer
        // registered, so Unity does not receive each update twice.
        observer?.let { SectionBus.removeObserver(it) }
        observer = object : SectionObserver {
            override fun onSectionUpdate(general: Int, etat: IntArray) {
                // For example, general 1 with etat [1, 0, 1] is sent as "1|1 0 1".
                val msg = "$general|" + etat.joinToString(" ")
                BridgeUtils.sendToUnity(gameObject, sectionCallback, msg)
            }
        }
        SectionBus.addObserver(observer!!)
        // Initialise le module Fmc9t2
        Fmc9t2.initFmc9t2()
    }

    /**
     * Déconnecte le module et supprime l'observer.
     */
    @JvmStatic
    fun deconnexion() {
        observer?.let { SectionBus.removeObserver(it) }
        observer = null
        Fmc9t2.deconnexionFmc9t2()
    }

    @JvmStatic
    fun envoiDonneesSection(etat: IntArray) {
        Fmc9t2.envoiDonneesSection(etat)
    }

    @JvmStatic
    fun startModeAuto() {
        Fmc9t2.startModeAuto()
    }

    @JvmStatic
    fun startModeManuel() {
        Fmc9t2.startModeManuel()
    }
}
