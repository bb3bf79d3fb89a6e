/*
 * Gives Unity static entry points that forward section commands to Artec and send every SectionBus
 * update back to Unity as text. init must run first: it registers one observer and then calls
 * Artec.initArtec. deconnexion removes that observer before calling Artec.deconnexionArtec.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.artec

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionObserver

object ArtecBridge {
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
                // Example: general 1 and etat [1, 0, 1] give "1|1 0 1".
                val message = "$general|$etatStr"
                BridgeUtils.sendToUnity(gameObject, sectionCallback, message)
            }
        }
        SectionBus.addObserver(observer!!)
        Artec.initArtec()
    }

    @JvmStatic
    fun deconnexion() {
        observer?.let { SectionBus.removeObserver(it) }
        observer = null
        Artec.deconnexionArtec()
    }

    @JvmStatic
    fun envoiDonneesSection(etat: IntArray) {
        Artec.envoiDonneesSection(etat)
    }

    @JvmStatic
    fun startModeAuto() {
        Artec.startModeAuto()
    }

    @JvmStatic
    fun startModeManuel() {
        Artec.startModeManuel()
    }
}
