/*
 * Gives Unity static entry points to the SDM link. init registers one SectionObserver on
 * SectionBus that forwards each section update to the named game object and callback, then starts
 * SdmInnovGps. deconnexion removes that observer and stops the SDM. The other calls pass straight
 * through.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.sdminnovgps

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionObserver

import kotlin.jvm.JvmStatic

object SdmInnovGpsBridge {

    private var observer: SectionObserver? = null
    private var goName: String = ""
    private var cbName: String = ""

    /**
     * Calling init again replaces the earlier observer, so only one forwards updates; initSdm
     * returns early if already started.
     */
    @JvmStatic
    fun init(gameObject: String, sectionCallback: String) {
        goName = gameObject
        cbName = sectionCallback

        // Supprime l'ancien observer si présent
        observer?.let { SectionBus.removeObserver(it) }

        // Crée un nouvel observer pour renvoyer les valeurs à Unity
        observer = object : SectionObserver {
            override fun onSectionUpdate(general: Int, etat: IntArray) {
                // Example: general 1 with etat [1,0,1] gives "1|1 0 1"; an empty etat gives "1|".
                val sectionStr = buildString {
                    etat.forEachIndexed { i, v ->
                        append(v)
                        if (i < etat.lastIndex) append(' ')
                    }
                }
                val msg = "$general|$sectionStr"
                BridgeUtils.sendToUnity(gameObject, sectionCallback, msg)
            }
        }

        // Ajoute l'observer au SectionBus
        SectionBus.addObserver(observer!!)
        // --- Initialise le SDM ---
        SdmInnovGps.initSdm()
    }

    @JvmStatic
    fun deconnexion() {
        // --- Déconnecte le SDM ---
        observer?.let { SectionBus.removeObserver(it) }
        observer = null
        SdmInnovGps.deconnexionSdm()
    }

    /**
     * Only updates the stored frame; it reaches the bus once startModeAuto's periodic sender runs.
     */
    @JvmStatic
    fun envoiDonneesSection(etat: IntArray) {
        // Met à jour setSectionSdm
        SdmInnovGps.envoiDonneesSection(etat)
    }

    @JvmStatic
    fun startModeAuto() {
        SdmInnovGps.startModeAuto()
    }

    @JvmStatic
    fun startModeManuel() {
        SdmInnovGps.startModeManuel()
    }
}
