/*
 * Keeps sending a steering command on the CAN bus and decodes two kinds of incoming frames into
 * state that is pushed to AutoguidageBus. init registers a listener with CanPlugin and starts a
 * loop that sends an 8-byte frame every 120 ms. That frame is built from the volatile target and
 * active flag, which setDirectionDecimal and setModeAttente may change from any thread. Sensor
 * frames update the raw value, status byte and payload text, while handle frames raise the
 * engagement flag for 500 ms. Both kinds notify observers with a snapshot of all four fields, and
 * deconnexion undoes init so that init can run again.
 */
package com.prisavia.canplugin.protocoles.autoguidageprotocole.autoguide2

import android.util.Log

import com.prisavia.canplugin.CanPlugin
import com.prisavia.canplugin.protocoles.autoguidageprotocole.AutoguidageBus
import com.prisavia.canplugin.protocoles.autoguidageprotocole.Autoguide2State

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object Autoguide2 {

    /**
     * CAN identifier used for every command frame sent by envoyerCommande.
     */
    private const val ID_COMMANDE = 0x0CAD131C

    // Période d’envoi
    private const val PERIODE_CMD_MS = 120L

    /**
     * Guards init and deconnexion, so repeated calls neither register a second listener nor start
     * a second send loop.
     */
    @Volatile private var started = false
    /**
     * SupervisorJob stops a failing child from cancelling the others, and deconnexion cancels only
     * the children, so this scope stays usable for the next init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Kept so that deconnexion can remove the same lambda instance it registered.
     */
    private var canListener: ((String) -> Unit)? = null
    private var jobSender: Job? = null

    // Commande RAW 16 bits -> envoyée sur byte0 et byte1 en little endian
    @Volatile private var cmdRawTarget: Int = 0x7D80
    /**
     * Selects byte 2 of the frame: true sends 0xFD and false sends 0xFC, while the target value is
     * sent in both cases.
     */
    @Volatile private var cmdActifFd: Boolean = false

    // Etats
    @Volatile private var capteurBrut: Int = 0
    /**
     * Null until the first sensor frame arrives, so a handle frame before that notifies with a
     * null status.
     */
    @Volatile private var etatDernier: Int? = null
    @Volatile private var engagementPoignee: Boolean = false
    @Volatile private var msgCanBrut: String? = null

    private var engagementResetJob: Job? = null

    /**
     * Parses one hex token and keeps the low 8 bits, so "1FF" gives 0xFF. A non-hex token throws
     * NumberFormatException out of traiterLecture.
     */
    private fun parseHexByte(s: String): Int = s.trim().toInt(16) and 0xFF

    // --- helpers 2 octets -> 16 bits
    private fun u16FromMsbLsb(msb: Int, lsb: Int): Int =
        ((msb and 0xFF) shl 8) or (lsb and 0xFF)

    @JvmStatic
    fun init() {
        if (started) return
        started = true

        canListener = { lecture -> traiterLecture(lecture) }
        CanPlugin.addCanListener(canListener!!)

        // Sends before the first delay, so a frame goes out as soon as init runs. The gap between
        // frames is the send time plus 120 ms.
        jobSender = scope.launch {
            while (isActive) {
                envoyerCommande()
                delay(PERIODE_CMD_MS)
            }
        }

        Log.d("Autoguide2", "Init OK (RAW, keep-alive ${PERIODE_CMD_MS}ms)")
    }

    @JvmStatic
    fun deconnexion() {
        if (!started) return
        started = false
        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null
        // This also cancels the pending handle reset, so the handle is released here.
        scope.coroutineContext.cancelChildren()
        engagementPoignee = false
        jobSender = null
        Log.d("Autoguide2", "Déconnecté")
    }

    /**
     * Masks to 16 bits, so 0x12345 becomes 0x2345 and -1 becomes 0xFFFF. The next loop tick sends
     * the value as active.
     */
    @JvmStatic
    fun setDirectionDecimal(directionDecimal: Int) {
        cmdRawTarget = directionDecimal and 0xFFFF
        cmdActifFd = true
    }

    @JvmStatic
    fun setModeAttente() {
        cmdActifFd = false
    }

    /**
     * With the default target 0x7D80 in standby, the frame is 80 7D FC FF FF FF FF FF.
     */
    private fun envoyerCommande() {
        // Read once, so both bytes come from the same value even if a setter runs during the send.
        val directionVal = cmdRawTarget

        val b0 = directionVal and 0xFF
        val b1 = (directionVal ushr 8) and 0xFF
        val b2 = if (cmdActifFd) 0xFD else 0xFC

        val data = IntArray(8) { 0xFF }
        data[0] = b0
        data[1] = b1
        data[2] = b2
        // b3..b7 à 0xFF

        CanPlugin.envoiDonnees(8, ID_COMMANDE, data)
    }

    private fun traiterLecture(lecture: String) {
        // Expects "$<id>,<digits>,<payload>" and ignores the digits group. Readings that do not
        // match are dropped.
        val regex = Regex("""\$(\w+),(\d+),(.+)""")
        val match = regex.find(lecture) ?: return
        val (idHex, _, payload) = match.destructured

        // Lowercasing lets uppercase identifiers match the lowercase cases.
        when (idHex.lowercase()) {
            "cac1c13" -> {
                // payload sur 3 octets : Lo, Hi, Status
                // Exemple: "C2 2E FF" => raw = 0x2EC2
                val bytes = payload.split(" ").filter { it.isNotBlank() }
                // Shorter payloads are dropped without touching state. Bytes beyond the third are
                // still kept in msgCanBrut.
                if (bytes.size < 3) return

                val b0 = parseHexByte(bytes[0]) // Lo
                val b1 = parseHexByte(bytes[1]) // Hi
                val b2 = parseHexByte(bytes[2]) // Status

                // message CAN en hex, sans "0x"
                msgCanBrut = bytes.joinToString(" ")

                // Raw capteur 16 bits
                capteurBrut = u16FromMsbLsb(b1, b0)

                // Status/état (3e octet)
                etatDernier = b2

                // Notification du bus
                AutoguidageBus.notify(
                    Autoguide2State(
                        etatAutoguidage = etatDernier,
                        angleDec = capteurBrut, // valeur RAW du capteur
                        engagementPoignee = engagementPoignee,
                        msgCanBrut = msgCanBrut
                    )
                )
            }

            "18ef1c00" -> {
                // Engagement poignée détecté, remis à false après 500 ms
                engagementPoignee = true

                // Cancelling the previous timer makes repeated frames restart the 500 ms window
                // from the latest one.
                engagementResetJob?.cancel()
                engagementResetJob = scope.launch {
                    delay(500)
                    engagementPoignee = false
                }

                // Notifies with engagement true. The later reset to false sends no notification
                // and shows only in the next notification or getter call.
                AutoguidageBus.notify(
                    Autoguide2State(
                        etatAutoguidage = etatDernier,
                        angleDec = capteurBrut,
                        engagementPoignee = engagementPoignee,
                        msgCanBrut = msgCanBrut
                    )
                )
            }
        }
    }

    // ===== Getters =====

    @JvmStatic
    fun getDernierRaw(): Int = capteurBrut

    /**
     * Getters return the last decoded values, which are 0 or null before any sensor frame.
     */
    @JvmStatic
    fun getEtatDernier(): Int? = etatDernier

    @JvmStatic
    fun isEngagementPoignee(): Boolean = engagementPoignee
}
