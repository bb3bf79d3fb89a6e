/*
 * Exposes static entry points that Unity calls to drive the Sulky section protocol. init registers
 * one SectionBus observer, replacing any earlier one, that forwards each section update to the
 * named Unity object and callback, then starts SulkyEconov; deconnexion removes that observer and
 * stops the protocol. The remaining methods pass section states and AUTO/MANUEL mode switches
 * straight through to SulkyEconov.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.sulkyeconov

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionObserver

object SulkyEconovBridge {

    private var goName: String = ""
    private var cbName: String = ""

    private var observer: SectionObserver? = null

    @JvmStatic
    fun init(gameObject: String, sectionCallback: String) {
        goName = gameObject
        cbName = sectionCallback

        // remplace l'observateur précédent
        observer?.let { SectionBus.removeObserver(it) }

        observer = object : SectionObserver {
            override fun onSectionUpdate(general: Int, etat: IntArray) {
                val firstField = general
                val secondField = etat.joinToString(" ")
                // For example, general 1 with states 1, 0, 1 gives "1|1 0 1"; the receiver must
                // split on the pipe, then on spaces.
                val combined = "$firstField|$secondField"

                BridgeUtils.sendToUnity(gameObject, sectionCallback, combined)
            }
        }
        SectionBus.addObserver(observer!!)

        // démarre le protocole
        SulkyEconov.initSulky()
    }

    @JvmStatic
    fun deconnexion() {
        // détache l'observateur et coupe le protocole
        observer?.let { SectionBus.removeObserver(it) }
        observer = null
        SulkyEconov.deconnexionSulky()
    }

    // Unity -> Kotlin : réception mise à jour des sections (entiers 0/1)
    @JvmStatic
    fun envoiDonneesSection(etat: IntArray) {
        SulkyEconov.envoiDonneesSection(etat)
    }

    // Mode AUTO
    @JvmStatic
    fun startModeAuto() {
        SulkyEconov.startModeAuto()
    }

    // Mode MANUEL
    @JvmStatic
    fun startModeManuel() {
        SulkyEconov.startModeManuel()
    }
}
