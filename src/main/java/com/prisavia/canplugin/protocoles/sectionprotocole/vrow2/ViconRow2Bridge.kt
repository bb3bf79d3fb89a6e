/*
 * Exposes ViconRow2 through static methods and relays each SectionBus update as text to a named
 * Unity object and callback.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.vrow2

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionObserver

object ViconRow2Bridge {
    private var observer: SectionObserver? = null;private var goName: String = "";private var cbName: String = ""
    /**
     * Calling this again removes the previous observer first, so updates are not sent twice.
     */
    @JvmStatic fun init(gameObject: String, sectionCallback: String) {
        goName = gameObject; cbName = sectionCallback
        observer?.let { SectionBus.removeObserver(it) }
        observer = object : SectionObserver {
            override fun onSectionUpdate(general: Int, etat: IntArray) {
                // The payload is general, a pipe, then the entries separated by spaces: general 1
                // with [1,1,0,...] gives "1|1 1 0 ... 0".
                val payload = buildString { append(general); append('|');etat.forEachIndexed { i, v -> append(v); if (i < etat.lastIndex) append(' ')} }
                BridgeUtils.sendToUnity(goName, cbName, payload)
            }
        }
        SectionBus.addObserver(observer!!)
        ViconRow2.init()
    }
    @JvmStatic fun deconnexion() {
        observer?.let { SectionBus.removeObserver(it) };observer = null;ViconRow2.deconnexion()
    }
    @JvmStatic fun envoiDonneesSection(etat: IntArray) { ViconRow2.setSections(etat) }
    @JvmStatic fun startModeAuto() = ViconRow2.startModeAuto()
    @JvmStatic fun startModeManuel() = ViconRow2.startModeManuel()
}
