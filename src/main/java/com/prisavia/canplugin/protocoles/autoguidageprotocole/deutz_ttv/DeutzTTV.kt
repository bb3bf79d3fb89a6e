package com.prisavia.canplugin.protocoles.autoguidageprotocole.deutz_ttv

import android.util.Log
import com.prisavia.canplugin.CanPlugin
import com.prisavia.canplugin.protocoles.autoguidageprotocole.AutoguidageBus
import com.prisavia.canplugin.protocoles.autoguidageprotocole.DeutzTTVState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Deutz TTV — Handlers + boucle CAN (keep-alive 120 ms)
 *
 * Lecture
 * • 0CAC1C13 : RAW16 (octets 0-1 LSB/MSB) + état autoguidage (octet 2).
 * • 18EF1C00 : poignée engagée (anti-rebond non bloquant).
 *
 * Écriture
 * • ID_COMMANDE : RAW16 + Mode → keep-alive à 120 ms, **toujours** envoyée.
 * • Orientation : GAUCHE .. CENTRE .. DROITE (points calibrés ou valeurs par défaut).
 * • toutDroitFD() → cible centre; gauche/droite(deg) → cible centre ± proportion jusqu’à la butée.
 * • Mode envoyé : 252 (attente) / 253 (actif).
 */
object DeutzTTV {

    // IDs CAN Deutz (fixes dans ce protocole)
    private const val ID_ENGAGEMENT = 0x18EF1C23
    private const val ID_COMMANDE   = 0x0CAD131C
    private const val ID_ETAT       = 0x0CAC1C13

    // Période du keep-alive
    private const val PERIODE_CMD_MS = 120L

    // Bornes RAW16 par défaut (gauche/centre/droite) tant que rien n'est calibré
    private const val LEFT_DEF   = 0x7B06
    private const val CENTER_DEF = 0x7D80
    private const val RIGHT_DEF  = 0x8086

    // Angle (deg) correspondant à une butée, de chaque côté du centre
    private const val BUTEE_DEG  = 30.0f

    // État RAW/poignée
    @Volatile private var dernierRaw: Int = 0
    /**
     * Stays null until the first 0CAC1C13 frame arrives; dernierRaw reads 0 until then.
     */
    @Volatile private var dernierDeg: Float? = null
    @Volatile private var etatAutoguidage: Int? = null
    @Volatile private var engagementPoignee: Boolean = false

    // Points de calibration
    @Volatile private var rawCentre: Int? = null     // centre (0°)
    @Volatile private var rawGauche: Int? = null
    @Volatile private var rawDroite: Int? = null

    // Boucle CAN et listeners, sur un seul thread : les trames sont traitées dans l'ordre
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private var jobSender: Job? = null
    @Volatile private var started = false

    // lisseur anti-rebond poignée
    private var engagementResetJob: Job? = null

    fun getDernierRaw(): Int = dernierRaw
    fun getDernierDeg(): Float? = dernierDeg
    fun getEtatDernier(): Int? = etatAutoguidage

    // Triplet RAW (gauche/centre/droite) — retourne les points mesurés si définis, sinon les défauts.
    fun getPoints(): Triple<Int, Int, Int> {
        val g = rawGauche ?: LEFT_DEF
        val c = rawCentre ?: CENTER_DEF
        val d = rawDroite ?: RIGHT_DEF
        return Triple(g, c, d)
    }

    // Listener branché sur le flux CAN de CanPlugin.
    private var canListener: ((String) -> Unit)? = null

    /** Lance la boucle d'envoi & se branche au flux CAN. */
    fun init() {
        // Repeated calls are no-ops, so only one listener and one sender loop ever exist.
        if (started) return
        started = true

        // Écoute CAN (messages "$id,dlc,...")
        canListener = { lecture -> scope.launch { traiterLecture(lecture) } }
        CanPlugin.addCanListener(canListener!!)

        // Keep-alive fixe à 120 ms
        jobSender = scope.launch {
            while (isActive) {
                envoyerCommandeCourante()
                delay(PERIODE_CMD_MS)
            }
        }

        Log.d("Autoguide2", "Init OK (keep-alive 120ms: 0x807D FC; LSB/MSB inversés; G/C/D sans max UI)")
    }

    /** Arrête la boucle d'envoi & se débranche du flux CAN.   */
    fun deconnexion() {
        if (!started) return
        started = false

        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null
        // Cancelling the scope's children stops the sender loop, any reading still being handled
        // and the pending handle reset, so the handle is released here; the scope itself stays
        // usable, so init() can start again.
        scope.coroutineContext.cancelChildren()
        engagementPoignee = false
        jobSender = null
        Log.d("Autoguide2", "Déconnecté")
    }

    // ======================================================
    // Calibration (points RAW gauche/centre/droite)
    // ======================================================
    fun calibrerGaucheIci() { rawGauche = dernierRaw}
    /**
     * Recalibrating the centre also recentres the target and switches to attente, so the next
     * keep-alive never commands toward a stale centre. Gauche and droite calibration leave the
     * command as it is.
     */
    fun calibrerCentreIci() { rawCentre = dernierRaw; setAttente()}
    fun calibrerDroiteIci() { rawDroite = dernierRaw }

    // Mode attente : cible = centre, mode 252
    fun setAttente() {
        // Reads the centre at call time, so a later calibration does not move a target already
        // set.
        cmdRawTarget = centreActuel()
        cmdActifFd = false
    }

    // ======================================================
    // API de commande orientée DEG (orientation logique GCD)
    // ======================================================

    /**
     * Mapping orientation:
     * - Négatif => “GAUCHE” (vers rawGauche)
     * - 0°      => “CENTRE”
     * - Positif => “DROITE” (vers rawDroite)
     *
     * Au-delà de BUTEE_DEG, la cible reste sur le point de butée.
     */

    /** Toujours horaire (positif). */
    fun droite(degAbs: Float) { tournerDegSigned(+abs(degAbs)) }


    /** Toujours anti-horaire (négatif). */
    fun gauche(degAbs: Float) { tournerDegSigned(-abs(degAbs)) }

    /** Aller au centre. */
    fun toutDroitFD() { tournerDegSigned(0f) }

    // ======================================================
    // Conversions & helpers
    // ======================================================

    private fun pointsActuels(): Triple<Int, Int, Int> {
        val g = rawGauche  ?: LEFT_DEF
        val c = rawCentre  ?: CENTER_DEF
        val d = rawDroite  ?: RIGHT_DEF
        return Triple(g, c, d)
    }

    private fun centreActuel(): Int = rawCentre ?: CENTER_DEF

    /**
     * Convertit un deg signé logique (GCD) → RAW, proportionnellement entre le centre et la butée du côté concerné.
     * Orientation logique: − = 'à gauche', + = 'à droite'.
     */
    private fun degToRawSigned(deg: Float): Int {
        val (g, c, d) = pointsActuels()

        if (deg < 0f) {
            // A span of at least 1 keeps a calibration where gauche equals centre from giving a
            // zero-width range.
            val span = (c - g).coerceAtLeast(1)
            val p = (abs(deg) / BUTEE_DEG).coerceIn(0f, 1f)
            // Worked example with the default points: -15° gives p = 0.5, span = 0x7D80 - 0x7B06 =
            // 634, raw = 32128 - 317 = 31811.
            val raw = (c - (p * span)).toInt()
            // The clamp keeps the target between the left point and the centre even when p*span
            // rounds past them, or when the left point was calibrated past the centre.
            return raw.coerceIn(minOf(g, c), maxOf(g, c))
        }

        if (deg > 0f) {
            val span = (d - c).coerceAtLeast(1)
            val p = (abs(deg) / BUTEE_DEG).coerceIn(0f, 1f)
            // Angles beyond BUTEE_DEG were clamped to p = 1, so the target stops at the right
            // point.
            val raw = (c + (p * span)).toInt()
            return raw.coerceIn(minOf(c, d), maxOf(c, d))
        }

        // deg == 0 → centre
        return c
    }

    /** Mapping inverse RAW → deg signé logique. 0 au centre, − à gauche, + à droite, échelle locale de chaque côté. */
    private fun rawToDeg(raw: Int): Float {
        val (g, c, d) = pointsActuels()
        // Each side is scaled by its own span, so the result is asymmetric when the calibrated
        // sides differ. A raw value beyond a calibrated point is not clamped and can exceed ±30°.
        if (raw == c) return 0f

        return if (raw < c) {
            val span = (c - g).coerceAtLeast(1)
            val p = (c - raw).toFloat() / span   // 0..1
            -(p * BUTEE_DEG)
        } else {
            val span = (d - c).coerceAtLeast(1)
            val p = (raw - c).toFloat() / span   // 0..1
            (p * BUTEE_DEG)
        }
    }

    /** Cœur commun : cible = ±deg autour de centre (GCD orientation), mode actif. */
    private fun tournerDegSigned(degSigned: Float) {
        cmdRawTarget = degToRawSigned(degSigned)
        cmdActifFd = true
    }

    // ======================================================
    // Envoi périodique & réception
    // ======================================================

    // Position RAW renvoyée à chaque keep-alive
    @Volatile private var cmdRawTarget: Int = CENTER_DEF

    // true = mode actif (253), false = attente (252)
    @Volatile private var cmdActifFd: Boolean   = false

    private fun envoyerCommandeCourante() {
        // Trame : [LSB][MSB][0xFC|0xFD][0xFF][0xFF][0xFF][0xFF][0xFF]
        val valeur = cmdRawTarget and 0xFFFF
        val lsb = valeur and 0xFF
        val msb = (valeur ushr 8) and 0xFF

        val mode = if (cmdActifFd) 0xFD else 0xFC
        // Bytes 3 to 7 stay at 0xFF; only the first three carry data.
        val bytes = IntArray(8) { 0xFF }
        bytes[0] = lsb
        bytes[1] = msb
        bytes[2] = mode

        CanPlugin.envoiDonnees(
            8,
            ID_COMMANDE,
            bytes
        )
    }

    private fun traiterLecture(lecture: String) {
        // Expected input is "$<hex id>,<dlc>,<space-separated hex bytes>". A line that does not
        // match is ignored.
        val reg = Regex("""\$(\w+),(\d+),(.+)""")
        val match = reg.find(lecture) ?: return

        // The id is lowercased before matching, and the cases compare against the text as
        // received, which has no leading zero ("cac1c13" for 0CAC1C13).
        val id    = match.groupValues[1].lowercase()
        val octetsStr = match.groupValues[3]

        when (id) {
            "cac1c13" -> {
                // octets : [0] = LSB, [1] = MSB (RAW16), [2] = état autoguidage
                val o = octetsStr.split(" ").filter { it.isNotBlank() }
                // A frame with fewer than three bytes is dropped without touching the stored
                // state. A byte that is not hex makes toInt(16) throw inside this coroutine.
                if (o.size < 3) return
                val lsb = o[0].toInt(16) and 0xFF
                val msb = o[1].toInt(16) and 0xFF
                val etat = o[2].trim().toInt(16) and 0xFF
                etatAutoguidage = etat
                // Byte 0 is the low byte: for 80 7D the raw value is 0x7D80, the default centre.
                val raw = (lsb or (msb shl 8)) and 0xFFFF
                dernierRaw = raw
                dernierDeg = rawToDeg(raw)
            }

            "18ef1c00" -> {
                // Poignée engagée : anti-rebond non bloquant (500 ms sans nouveau signal)
                engagementPoignee = true
                engagementResetJob?.cancel()
                // Each new 18EF1C00 frame restarts the 500 ms timer, so the handle reads engaged
                // until frames stop for that long. The reset itself is not published until the
                // next frame arrives.
                engagementResetJob = scope.launch {
                    delay(500)
                    engagementPoignee = false
                }
            }

            else -> return
        }

        // Both frame types publish the full combined state, so a handle frame resends the last
        // raw, angle and état.
        publierEtat(
            raw = dernierRaw,
            deg = dernierDeg,
            etat = etatAutoguidage,
        )

    }

    private fun publierEtat(raw: Int, deg: Float?, etat: Int?) {
        AutoguidageBus.notify(
            DeutzTTVState(
                deg,
                etat,
                raw,
                engagementPoignee
            )
        )
    }

    fun estBoucleActive(): Boolean = jobSender?.isActive == true

}
