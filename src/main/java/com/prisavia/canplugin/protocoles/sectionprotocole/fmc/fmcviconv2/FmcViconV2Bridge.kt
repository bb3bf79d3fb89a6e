/*
 * Relays section updates from SectionBus to Unity and passes Unity's section commands on to
 * FmcViconV2. init registers one observer that turns each update into a text payload and sends it
 * to the given game object and callback, then starts FmcViconV2. deconnexion unregisters that
 * observer and stops FmcViconV2. The other methods forward their calls directly.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmcviconv2

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionObserver

object FmcViconV2Bridge {

    private var observer: SectionObserver? = null
    private var goName: String = ""
    private var cbName: String = ""

    @JvmStatic
    fun init(gameObject: String, sectionCallback: String) {
        goName = gameObject
        cbName = sectionCallback

        // Enregistrement de l'observer auprès du SectionBus
        observer?.let { SectionBus.removeObserver(it) }

        // The previous observer is removed first, so a repeated init replaces the old one and
        // Unity does not get each update twice.
        observer = object : SectionObserver {
            override fun onSectionUpdate(general: Int, etat: IntArray) {
                // The payload is general, a bar, then the values separated by spaces with no
                // trailing space; for example general 1 and [1,0,1] give "1|1 0 1", and an empty
                // array gives "1|".
                val payload = buildString {
                    append(general)
                    append('|')

                    etat.forEachIndexed { index, v ->
                        append(v)
                        if (index < etat.lastIndex) append(' ')
                    }
                }

                BridgeUtils.sendToUnity(gameObject, sectionCallback, payload)
            }
        }
        SectionBus.addObserver(observer!!)
        FmcViconV2.initFmcViconV2()
    }


    @JvmStatic
    fun deconnexion() {
        observer?.let { SectionBus.removeObserver(it) }
        observer = null


        FmcViconV2.deconnexionFmcViconV2()
    }

    @JvmStatic
    fun envoiDonneesSection(etat: IntArray) {
        FmcViconV2.envoiDonneesSection(etat)
    }

    @JvmStatic
    fun startModeAuto() {
        FmcViconV2.startModeAuto()
    }

    @JvmStatic
    fun startModeManuel() {
        FmcViconV2.startModeManuel()
    }
}
