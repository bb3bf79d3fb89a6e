/*
 * Connects the KuhnQuantronE section protocol to Unity: init registers one SectionObserver on
 * SectionBus that turns each section update into a text message for a Unity object and callback,
 * then starts the protocol, while deconnexion unregisters it and stops the protocol; the other
 * three calls forward straight to KuhnQuantronE.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.kuhnquantrone

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionObserver

object KuhnQuantronEBridge {
    private var goName = ""
    private var cbName = ""
    private var observer: SectionObserver? = null

    @JvmStatic
    fun init(gameObject: String, sectionCallback: String) {
        goName = gameObject
        cbName = sectionCallback

        // Drops the observer left by an earlier init, so repeated calls never leave two observers
        // sending duplicate messages.
        observer?.let { SectionBus.removeObserver(it) }
        observer = object : SectionObserver {
            override fun onSectionUpdate(general: Int, etat: IntArray) {
                // The message is general, a bar, then the states separated by spaces: general 1
                // with [1, 0, 1] gives "1|1 0 1", and an empty array gives "1|".
                val msg = buildString {
                    append(general).append('|').apply {
                        etat.forEachIndexed { i, v -> append(v); if (i < etat.lastIndex) append(' ') }
                    }
                }
                // Targets the object and callback passed to the init call that created this
                // observer.
                BridgeUtils.sendToUnity(gameObject, sectionCallback, msg)
            }
        }
        SectionBus.addObserver(observer!!)
        KuhnQuantronE.init()
    }

    @JvmStatic
    fun deconnexion() {
        observer?.let { SectionBus.removeObserver(it) }
        observer = null
        KuhnQuantronE.deconnexion()
    }

    @JvmStatic fun envoiDonneesSection(etat: IntArray) = KuhnQuantronE.envoiDonneesSection(etat)
    @JvmStatic fun startModeAuto() = KuhnQuantronE.startModeAuto()
    @JvmStatic fun startModeManuel() = KuhnQuantronE.startModeManuel()
}
