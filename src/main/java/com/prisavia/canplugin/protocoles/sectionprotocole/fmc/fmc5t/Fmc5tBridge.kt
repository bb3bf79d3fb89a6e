/*
 * Gives Unity static entry points that forward section commands to Fmc5t and send every SectionBus
 * update back to Unity as text. init must run first: it registers one observer and then starts
 * Fmc5t. deconnexion removes that observer before disconnecting Fmc5t.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc5t

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionObserver

object Fmc5tBridge {
    private var goName: String = ""
    private var cbName: String = ""
    private var observer: SectionObserver? = null

    @JvmStatic
    fun init(gameObject: String, sectionCallback: String) {
        goName = gameObject
        cbName = sectionCallback

        // Dropping any earlier observer first means repeated init calls never register duplicates,
        // so each update is sent only once.
        observer?.let { SectionBus.removeObserver(it) }
        observer = object : SectionObserver {
            override fun onSectionUpdate(general: Int, etat: IntArray) {
                val etatStr = etat.joinToString(" ")
                // Example: general 0 and etat [1, 1, 0] give "0|1 1 0".
                val message = "$general|$etatStr"
                BridgeUtils.sendToUnity(gameObject, sectionCallback, message)
            }
        }
        SectionBus.addObserver(observer!!)
        Fmc5t.initFmc5t()
    }

    @JvmStatic
    fun deconnexion() {
        observer?.let { SectionBus.removeObserver(it) }
        observer = null
        Fmc5t.deconnexionFmc5t()
    }

    @JvmStatic
    fun envoiDonneesSection(etat: IntArray) {
        Fmc5t.envoiDonneesSection(etat)
    }

    @JvmStatic
    fun startModeAuto() {
        Fmc5t.startModeAuto()
    }

    @JvmStatic
    fun startModeManuel() {
        Fmc5t.startModeManuel()
    }
}
