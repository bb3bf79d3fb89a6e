package com.prisavia.canplugin.protocoles.sectionprotocole.routeur

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionObserver
import kotlin.jvm.JvmStatic

/**
 * Pont JNI entre Unity et la librairie CAN Plugin.
 *
 * Rôle :
 * - Fournir à Unity des méthodes statiques simples pour gérer l’écoute CAN.
 * - Transmettre les mises à jour du bus aux GameObjects UI via [BridgeUtils].
 *
 * Utilisation côté Unity :
 *    AndroidJavaClass cls = new AndroidJavaClass("com.mon.package.RouteurBridge");
 *    cls.CallStatic("init", "Canva", "OnSectionUpdate");
 *    cls.CallStatic("deconnexion");
 *
 * Côté Unity, l’objet "Canva" doit avoir un script implémentant :
 *    void OnSectionUpdate(string payload) { ... }
 */
object RouteurBridge {
    private var observer: SectionObserver? = null
    private var goName: String = ""
    private var cbName: String = ""

    /**
     * Initialise la communication entre CAN et Unity.
     *
     * - Démarre l’écoute CAN via [Routeur.initRouteur].
     * - Ajoute un [SectionObserver] qui envoie chaque mise à jour sous forme de string :
     *     etatCourantPayload()
     * - Envoie immédiatement l’état courant à Unity.
     *
     * @param gameObject Nom du GameObject cible dans la scène Unity (ex: "Canva").
     * @param sectionCallback Nom de la fonction à appeler (ex: "OnSectionUpdate").
     */
    @JvmStatic
    fun init(gameObject: String, sectionCallback: String) {
        goName = gameObject
        cbName = sectionCallback
        Routeur.initRouteur()

        // Calling init again replaces the old observer rather than adding a second, so Unity gets
        // each update once.
        observer?.let { SectionBus.removeObserver(it) }
        observer = object : SectionObserver {
            // The payload is built like etatCourantPayload but from the values passed by
            // SectionBus, e.g. "1|1 0 1 0 0 0 0 0 0 0 0 0 0 0 0 0".
            override fun onSectionUpdate(general: Int, etat: IntArray) {
                val payload = buildString {
                    append(general)
                    append('|')
                    etat.forEachIndexed { i, v ->
                        append(v)
                        if (i < etat.lastIndex) append(' ')
                    }
                }
                // The gameObject and sectionCallback captured at this init are used, not goName
                // and cbName.
                BridgeUtils.sendToUnity(gameObject, sectionCallback, payload)
            }
        }.also { SectionBus.addObserver(it) }

        // Sent directly because the observer only fires on the notify loop; Unity gets the state
        // immediately, then again from the forced notification.
        BridgeUtils.sendToUnity(gameObject, sectionCallback, Routeur.etatCourantPayload())
    }

    /**
     * Déconnecte l’écoute CAN et retire l’observer Unity.
     */
    @JvmStatic
    fun deconnexion() {
        observer?.let { SectionBus.removeObserver(it) }
        observer = null
        // The observer is removed first so no update is sent to Unity during teardown.
        Routeur.deconnexionRouteur()
    }

    @JvmStatic
    fun envoiDonneesSection(etat: IntArray){
        Routeur.envoiDonneesSection(etat)
    }

    @JvmStatic
    fun startModeAuto(){
        Routeur.startModeAuto()
    }

    @JvmStatic
    fun startModeManuel(){
        Routeur.startModeManuel()
    }
}
