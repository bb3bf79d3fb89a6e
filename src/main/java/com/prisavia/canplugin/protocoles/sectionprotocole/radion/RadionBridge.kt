/*
 * Connects the Radion section protocol to Unity: init registers one SectionObserver on SectionBus
 * that formats each update as general, a bar and space-separated states, then starts Radion;
 * deconnexion undoes both.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.radion

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionObserver

object RadionBridge {
    private var goName = ""
    private var cbName = ""
    private var observer: SectionObserver? = null

    @JvmStatic
    fun init(gameObject: String, sectionCallback: String) {
        goName = gameObject
        cbName = sectionCallback

        observer?.let { SectionBus.removeObserver(it) }
        observer = object : SectionObserver {
            override fun onSectionUpdate(general: Int, etat: IntArray) {
                val msg = buildString {
                    append(general).append('|').apply {
                        etat.forEachIndexed { i, v -> append(v); if (i < etat.lastIndex) append(' ') }
                    }
                }
                // The target is read from goName and cbName at send time, so the values from the
                // latest init are used.
                BridgeUtils.sendToUnity(goName, cbName, msg)
            }
        }
        // Registered before initRadion so its forced first publication reaches this observer; if
        // Radion is already started, initRadion returns early and the observer waits for the next
        // change.
        SectionBus.addObserver(observer!!)
        Radion.initRadion()
    }

    @JvmStatic
    fun deconnexion() {
        observer?.let { SectionBus.removeObserver(it) }
        observer = null
        Radion.deconnexionRadion()
    }

    @JvmStatic fun envoiDonneesSection(etat: IntArray) = Radion.envoiDonneesSection(etat)
    @JvmStatic fun startModeAuto() = Radion.startModeAuto()
    @JvmStatic fun startModeManuel() = Radion.startModeManuel()
}
