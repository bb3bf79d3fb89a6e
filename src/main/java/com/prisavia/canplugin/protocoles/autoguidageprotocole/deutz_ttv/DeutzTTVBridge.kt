package com.prisavia.canplugin.protocoles.autoguidageprotocole.deutz_ttv

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.autoguidageprotocole.AutoguidageBus
import com.prisavia.canplugin.protocoles.autoguidageprotocole.DeutzTTVObserver
import kotlin.jvm.JvmStatic

/**
 * DeutzTTVBridge — pont entre Unity et DeutzTTV.
 *
 * Doit être initialisé via init(gameObject, callback).
 *
 * Format envoyé :
 *   "angle|etat|engagement"
 *   calibration : "CALIB|gauche|centre|droite"
 */
object DeutzTTVBridge {

    private var observer: DeutzTTVObserver? = null
    private var targetGameObject: String? = null
    private var targetCallback: String? = null

    // ===== INIT / LIFECYCLE =====

    @JvmStatic
    fun init(gameObject: String, callback: String) {
        targetGameObject = gameObject
        targetCallback = callback

        // 1) Initialise le client CAN DEUTZ (écoute CAN + boucle d'envoi)
        DeutzTTV.init()

        // 2) S’abonne au bus interne (DeutzTTVState) et pousse vers Unity :
        //    "angle|etat|engagement"
        observer?.let { AutoguidageBus.removeObserver(it) }
        observer = DeutzTTVObserver { s ->
            val etat = s.etatAutoguidage ?: "null"
            val payload = "${s.angleRoueDeg}|${etat}|${s.engagementPoignee}"
            send(payload)
        }
        // The observer is added after DeutzTTV.init(), so states published in the meantime are not
        // forwarded.
        AutoguidageBus.addObserver(observer!!)
    }

    @JvmStatic
    fun deconnexion() {
        observer?.let { AutoguidageBus.removeObserver(it) }
        observer = null
        targetGameObject = null
        targetCallback = null
        DeutzTTV.deconnexion()
    }

    // ===== COMMANDES EN DEGRÉS =====

    @JvmStatic fun setAttente()                = DeutzTTV.setAttente()
    @JvmStatic fun gauche(degAbs: Float)       = DeutzTTV.gauche(degAbs)
    @JvmStatic fun droite(degAbs: Float)       = DeutzTTV.droite(degAbs)
    @JvmStatic fun toutDroitFD()               = DeutzTTV.toutDroitFD()

    // ===== CALIBRATION =====

    /** Enregistre le point courant comme gauche, centre ou droite. */
    @JvmStatic
    fun calibrationGauche() {
        DeutzTTV.calibrerGaucheIci()
        pushPointsCalibration()            // notifie Unity
    }

    @JvmStatic
    fun calibrationCentre() {
        DeutzTTV.calibrerCentreIci()
        pushPointsCalibration()            // notifie Unity
    }

    @JvmStatic
    fun calibrationDroite() {
        DeutzTTV.calibrerDroiteIci()
        pushPointsCalibration()            // notifie Unity
    }

    // ===== HELPERS =====

    /** Pousse les points RAW (gauche, centre, droite) vers Unity pour le retour UI de calibration. */
    @JvmStatic
    fun pushPointsCalibration(){
        val (g, c, d) = DeutzTTV.getPoints()  // Triple(g, c, d)
        // Sends default values for points not yet calibrated, so Unity cannot tell measured points
        // from defaults.
        send("CALIB|${listOf(g, c, d).joinToString("|")}")
    }

    private fun send(msg: String) {
        val go = targetGameObject
        val cb = targetCallback
        // Messages are dropped after deconnexion or before init, when no Unity target is set.
        if (go != null && cb != null) {
            BridgeUtils.sendToUnity(go, cb, msg)
        }
    }

}
