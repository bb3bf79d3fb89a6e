/*
 * Relays FMC9T section states to Unity and forwards Unity's commands to Fmc9t. init stores the
 * callback names, replaces any earlier SectionBus observer with one that turns each update into a
 * string for Unity, then starts Fmc9t. deconnexion detaches that observer before disconnecting
 * Fmc9t, and the remaining methods pass calls straight through.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc9t

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionObserver

object Fmc9tBridge {

    private var observer: SectionObserver? = null

    // noms utilisés pour les callbacks Unity
    private var goName: String = ""
    private var cbName: String = ""

    @JvmStatic
    fun init(gameObject: String, sectionCallback: String) {
        // On mémorise les noms reçus
        goName = gameObject
        cbName = sectionCallback

        // Retire l’ancien observer si besoin
        observer?.let { SectionBus.removeObserver(it) }

        // Observer qui forward dans Unity
        observer = object : SectionObserver {
            override fun onSectionUpdate(general: Int, etat: IntArray) {
                // Format simple Unity-friendly : "general|e0 e1 ... eN"
                val s = buildString {
                    append(general)
                    append('|')
                    etat.forEachIndexed { i, v ->
                        append(v)
                        if (i != etat.lastIndex) append(' ')
                    }
                }

                BridgeUtils.sendToUnity(gameObject, sectionCallback, s)
            }
        }

        SectionBus.addObserver(observer!!)
        // Init FMC9T
        Fmc9t.initFmc9t()
    }

    @JvmStatic
    fun deconnexion() {
        observer?.let { SectionBus.removeObserver(it) }
        observer = null
        Fmc9t.deconnexionFmc9t()
    }

    @JvmStatic
    fun envoiDonneesSection(etat: IntArray) {
        Fmc9t.envoiDonneesSection(etat)
    }

    @JvmStatic
    fun startModeAuto() {
        Fmc9t.startModeAuto()
    }

    @JvmStatic
    fun startModeManuel() {
        Fmc9t.startModeManuel()
    }
}
