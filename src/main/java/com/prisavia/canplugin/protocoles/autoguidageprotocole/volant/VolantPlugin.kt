package com.prisavia.canplugin.protocoles.autoguidageprotocole.volant

import android.util.Log
import com.prisavia.canplugin.CanPlugin
import com.prisavia.canplugin.protocoles.autoguidageprotocole.AutoguidageBus
import com.prisavia.canplugin.protocoles.autoguidageprotocole.VolantState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * ---------------------------------------------------------------------------
 * VolantPlugin (Kotlin) — transforme les trames-brutes CAN en récepteur
 * de position/état du volant.
 *
 *
 * API publique principale :
 *  - initVolant()
 *  - deconnexionVolant()
 *  - requeteCourant(), requeteTemperature(), requeteVersion()
 *  - modeAutomatique(), modeManuel()
 *  - degresGauche(deg), degresDroite(deg)
 * ---------------------------------------------------------------------------
 */
object VolantPlugin {
    // --- Scope privé des coroutines (jamais exposé), un seul thread : trames dans l'ordre ---
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    // Référence du listener CanPlugin pour pouvoir le retirer
    private var canListener: ((String) -> Unit)? = null

    // --- Identifiant CAN d'émission ---
    private const val ID_ENVOI = 0x6000001

    // --- Valeurs d'état exposées au callback ---
    private var positionDegres: Int? = null
    private var vitesseVolant: Int? = null
    private var modeVolant: Int? = null
    private var detectionVolant: Int? = null
    private var courantMoteur: Float? = null
    private var temperatureMoteur: Short? = null
    private var versionVolant: Int? = null

    // --- Flag d'activation (pour ne pas s’abonner plusieurs fois) ---
    private var started = false

    // --------------------------- Commandes -------------------------------


    /** Mode automatique (séquence des deux trames). */
    fun modeAutomatique() {
        scope.launch {
            CanPlugin.envoiDonnees(8, ID_ENVOI, commandeResetPosition)
            // Both frames are sent from one coroutine, so the position reset always goes out
            // before the automatic mode frame, at least 50 ms earlier.
            delay(50)
            CanPlugin.envoiDonnees(8, ID_ENVOI, commandeModeAutomatique)
        }
    }


    /** Mode manuel. */
    fun modeManuel() {
        scope.launch {
            CanPlugin.envoiDonnees(8, ID_ENVOI, commandeModeManuel)
        }
    }

    /** Requêtes ponctuelles. */
    fun requeteCourant()       { CanPlugin.envoiDonnees(8, ID_ENVOI, commandeCourantMoteur) }
    fun requeteTemperature()   { CanPlugin.envoiDonnees(8, ID_ENVOI, commandeTemperatureMoteur) }
    fun requeteVersion()       { CanPlugin.envoiDonnees(8, ID_ENVOI, commandeVersionVolant) }
    fun requeteResetPosition() { scope.launch { CanPlugin.envoiDonnees(8, ID_ENVOI, commandeResetPosition) } }

    /** Mouvement en degrés. */
    fun degresGauche(degres: Int) {
        try {
            // The factor converts degrees to device units, e.g. 9 degrees gives 250, formatted as
            // "00fa". A negative result formats as eight hex digits and fills bytes 4 to 7.
            val valeurHex = (degres * 27.77777777777778).toInt().let { String.format("%04x", it) }
            val commande = byteArrayOf(
                0x23, 0x02, 0x20, 0x01, 0x00, 0x00, 0x00, 0x00
            ).also {
                // écrit la valeur hexadécimale octet par octet à partir de l'index 4
                val hex = valeurHex.padStart(4, '0')
                // Writes one byte per hex digit pair, most significant first, from index 4. For
                // four digits, bytes 6 and 7 keep 0x00.
                for (k in 0 until hex.length / 2) {
                    it[4 + k] = hex.substring(k * 2, k * 2 + 2).toInt(16).toByte()
                }
            }
            // Bytes are signed in Kotlin, so masking with 0xFF sends each one as 0 to 255, e.g.
            // 0xFA as 250 rather than -6.
            CanPlugin.envoiDonnees(8, ID_ENVOI, IntArray(8) { commande[it].toInt() and 0xFF })
        } catch (e: Exception) {
            Log.e("VolantCore", "Commande de direction non envoyée", e)
        }
    }

    fun degresDroite(degres: Int) {
        // Right turns are always sent as negative values, so 9 and -9 both become -9.
        val ajuste = if (degres > 0) -degres else degres
        try {
            // Masking to 16 bits gives the two's complement, e.g. -250 becomes 0xFF06, which is
            // always four hex digits.
            val valeurHex = (ajuste * 27.77777777777778).toInt().and(0xFFFF).let { String.format("%04x", it) }
            val commande = byteArrayOf(
                0x23, 0x02, 0x20, 0x01, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()
            ).also {
                val msb = valeurHex.padStart(4, '0').substring(0, 2).toInt(16).toByte()
                val lsb = valeurHex.padStart(4, '0').substring(2, 4).toInt(16).toByte()
                // Bytes 4 and 5 take the value, most significant first. Bytes 6 and 7 stay 0xFF as
                // the sign extension of the negative value.
                it[4] = msb
                it[5] = lsb
            }
            CanPlugin.envoiDonnees(8, ID_ENVOI, IntArray(8) { commande[it].toInt() and 0xFF })
        } catch (e: Exception) {
            Log.e("VolantCore", "Commande de direction non envoyée", e)
        }
    }

    // --------------------------- Réception -------------------------------

    /**
     * Point d’entrée appelé par le listener CAN (abonnement au flux CAN brut).
     */
    @Synchronized
    private fun traiterLecture(lecture: String) {
        // Under the same lock as deconnexionVolant: a frame is handled wholly before it, or not.
        if (!started) return
        // Pattern : $xxxxxxx,nn,aa bb cc dd ee ff gg hh
        val regex = Regex("""\$(\w+),(\d+),(.+)""")
        val match = regex.find(lecture) ?: return

        val (idCan, _, dataStr) = match.destructured
        val champs = dataStr.split(" ").filter { it.isNotBlank() }
        // If any field is not valid hex, the whole frame is dropped.
        val data = runCatching { champs.map { it.toInt(16) } }.getOrNull() ?: return // toutes les données de la trame

        // The comparison is in lowercase, so the ID matches whatever case the hex digits use.
        when (idCan.lowercase()) {
            "7000001" -> { // Etat périodique du volant
                // The state is read only from full 8-byte frames. Byte 4 and byte 6 are not used.
                if (data.size >= 8) {
                    positionDegres   = signed16(data[0], data[1])
                    vitesseVolant    = signed16(data[2], data[3])
                    detectionVolant  = data.getOrNull(5)
                    modeVolant       = data.getOrNull(7)
                    notifyState()
                }
            }
            "5800001" -> { // Réponses diverses (version/courant/temp)
                if (data.size >= 5) {
                    val head = data.subList(0, 4)
                    when (head) {
                        listOf(0x60, 0x0D, 0x21, 0x02) -> { // courant moteur
                            courantMoteur = data[4].toFloat()
                            notifyState()
                        }
                        listOf(0x60, 0x0F, 0x21, 0x01) -> { // température
                            temperatureMoteur = data[4].toShort()
                            notifyState()
                        }
                        listOf(0x60, 0x01, 0x11, 0x11) -> { // version
                            // Only byte 4 is guaranteed by the size check. Missing later bytes
                            // count as 0.
                            val partA = data.getOrNull(4) ?: 0
                            val partB = data.getOrNull(5) ?: 0
                            val partC = data.getOrNull(6) ?: 0
                            val partD = data.getOrNull(7) ?: 0
                            // The version is built big-endian from bytes 4 to 7.
                            versionVolant = (partA shl 24) or (partB shl 16) or (partC shl 8) or partD
                            notifyState()
                        }
                    }
                }
            }
        }
    }

    private fun notifyState() {
        // Every notification carries the full snapshot. Fields not received yet are null.
        AutoguidageBus.notify(
            VolantState(
                positionDegres = positionDegres,
                modeVolant = modeVolant,
                detectionVolant = detectionVolant,
                courantMoteur = courantMoteur,
                temperatureMoteur = temperatureMoteur,
                versionVolant = versionVolant,
                vitesseVolant = vitesseVolant
            )
        )
    }

    /**
     * Joins two bytes, most significant first, into a signed 16-bit value, e.g. 0xFF,0x06 gives
     * 65286, returned as -250.
     */
    private fun signed16(hi: Int, lo: Int): Int {
        val value = ((hi and 0xFF) shl 8) or (lo and 0xFF)
        return if (value > 0x7FFF) value - 0x10000 else value
    }

    // --------------------------- Activation / Désactivation --------------
    /** Active le module : s’abonne au flux brut CAN (une seule fois). */
    fun initVolant() {
        // A repeated call would otherwise register a second listener and process every frame
        // twice.
        if (started) return
        started = true
        if (canListener == null) {
            // Each frame runs in its own coroutine on the scope's single thread, in arrival order.
            canListener = { lecture -> scope.launch { traiterLecture(lecture) } }
            // The same lambda reference is kept so removeCanListener can find it later.
            CanPlugin.addCanListener(canListener!!)
        }
        Log.d("VolantCore", "Volant initialisé (abonné CAN).")
    }

    /** Désactive le module : se désabonne du flux brut CAN et stoppe les coroutines. */
    @Synchronized
    fun deconnexionVolant() {
        if (!started) return
        started = false
        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null
        // cancelChildren stops pending work but leaves the scope active, so initVolant can use it
        // again after a disconnection.
        scope.coroutineContext.cancelChildren()
        // reset état exposé
        positionDegres = null; vitesseVolant = null; modeVolant = null; detectionVolant = null
        courantMoteur = null; temperatureMoteur = null; versionVolant = null
        Log.d("VolantCore", "Volant déconnecté (désabonné CAN).")
    }


    // Commandes prêtes à l'émission (ID 100663297 = 0x6000001)
    val commandeModeAutomatique: IntArray get() = intArrayOf(0x23, 0x0D, 0x20, 0x01, 0x00, 0x00, 0x00, 0x00)
    val commandeModeManuel: IntArray get() = intArrayOf(0x23, 0x0C, 0x20, 0x01, 0x00, 0x00, 0x00, 0x00)
    val commandeCourantMoteur: IntArray get() = intArrayOf(0x40, 0x0d, 0x21, 0x02, 0x00, 0x00, 0x00, 0x00)
    val commandeTemperatureMoteur: IntArray get() = intArrayOf(0x40, 0x0f, 0x21, 0x01, 0x00, 0x00, 0x00, 0x00)
    val commandeVersionVolant: IntArray get() = intArrayOf(0x40, 0x01, 0x11, 0x11, 0x00, 0x00, 0x00, 0x00)
    val commandeResetPosition: IntArray get() = intArrayOf(0x23, 0x0C, 0x20, 0x09, 0x00, 0x00, 0x00, 0x00)

}
