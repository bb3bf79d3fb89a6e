/*
 * Exposes static entry points for a Unity caller: they forward to Fmc7t and relay each section
 * update from SectionBus to a named Unity object and callback. init stores the target names, swaps
 * in a fresh observer and then starts Fmc7t. deconnexion unregisters that observer before
 * disconnecting Fmc7t.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc7t

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionObserver

import kotlin.jvm.JvmStatic

object Fmc7tBridge {

    private var observer: SectionObserver? = null
    private var goName: String = ""
    private var cbName: String = ""

    @JvmStatic
    fun init(gameObject: String, sectionCallback: String) {
        goName = gameObject
        cbName = sectionCallback

        // Removing the previous observer stops a second init from sending every update twice.
        observer?.let { SectionBus.removeObserver(it) }
        observer = object : SectionObserver {
            override fun onSectionUpdate(general: Int, etat: IntArray) {
                // "general|etat" avec les états séparés par des espaces
                val payload = buildString {
                    // Builds for example "1|1 0 1" from general 1 and etat [1,0,1], or just "1|"
                    // when etat is empty.
                    append("$general|")
                    etat.forEachIndexed { i, v ->
                        append(v)
                        if (i < etat.lastIndex) append(' ')
                    }
                }
                BridgeUtils.sendToUnity(goName, cbName, payload)
            }
        }
        // The observer is registered before Fmc7t starts, so the first update is not missed.
        SectionBus.addObserver(observer!!)
        Fmc7t.initFmc7t()
    }

    @JvmStatic
    fun deconnexion() {
        observer?.let { SectionBus.removeObserver(it) }
        observer = null
        Fmc7t.deconnexionFmc7t()
    }

    @JvmStatic
    fun envoiDonneesSection(etat: IntArray) {
        Fmc7t.envoiDonneesSection(etat)
    }

    @JvmStatic
    fun startModeAuto() {
        Fmc7t.startEnvoiPeriodicEtModeAuto()
    }

    @JvmStatic
    fun startModeManuel() {
        Fmc7t.startModeManuel()
    }

}
