/*
 * Subscribes to textual CAN frames, decodes the general state and per-section states from two
 * frame IDs, and publishes changes to SectionBus. Frame parsing, the 50 ms notify loop and the 250
 * ms auto-send loop all run on the single-thread scope. The auto loop repeatedly sends the 4-value
 * setSection command. envoiDonneesSection replaces setSection, and the next send picks it up.
 * initFmc7tOldFma must run first to subscribe and start notifying. deconnexionFmc7tOldFma cancels
 * both loops and resets every state field to its starting value.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc7t_oldfma

import android.util.Log
import com.prisavia.canplugin.CanPlugin
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object Fmc7tOldFma {

    // One thread: frames are parsed in arrival order, never while the state is compared.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    /**
     * Stored so deconnexion removes the same lambda instance that was added; each frame is handed
     * to the scope rather than parsed on the caller's thread.
     */
    private var canListener: ((String) -> Unit)? = null

    /**
     * Makes init and deconnexion idempotent: a second init is ignored, and so is a deconnexion
     * without init.
     */
    private var started = false

    /**
     * The command ID is sent as an Int, while the two read IDs are lowercase hex strings matched
     * against the lowercased ID text of each frame.
     */
    private const val ID_CMD = 0x18EFFFC0
    private const val ID_LECTURE_SECTIONS = "1ce68182"
    private const val ID_LECTURE_GN = "18efff80"

    // ÉTAT
    internal var general: Int = -66
    /**
     * Sixteen 0/1 entries. Parsing replaces the whole array instead of mutating it, so the notify
     * loop never compares a half-written state.
     */
    internal var etatSection = IntArray(16) { 0 }
    /**
     * The command payload. Only indexes 1 and 2 carry section bits; indexes 0 and 3 stay 0.
     */
    internal var setSection = intArrayOf(0, 0, 0, 0)

    private var previousGeneral = -66
    /**
     * A copy, so the first comparison is against a separate array and not etatSection itself.
     */
    private var previousEtat = etatSection.copyOf()

    private var notifyJob: Job? = null
    private var autoJob: Job? = null

    /**
     * Makes the notify loop publish once even when nothing changed, so the starting state reaches
     * observers.
     */
    internal var forceNotifyOnce = false

    // ==========================================================
    // INIT
    // ==========================================================
    fun initFmc7tOldFma() {
        if (started) return
        started = true

        if (canListener == null) {
            canListener = { msg ->
                scope.launch { parseTrame(msg) }
            }
            CanPlugin.addCanListener(canListener!!)
        }
        forceNotifyOnce = true
        startNotifyCoroutine()
        Log.d("Fmc7TOldFma", "Initialisé (abonné CAN).")
    }

    fun deconnexionFmc7tOldFma() {
        if (!started) return
        started = false

        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null

        stopAutoCoroutine()
        stopNotifyCoroutine()

        // Back to the same starting values as the declarations, so a later init behaves like the
        // first one.
        general = -66
        etatSection = IntArray(16) { 0 }
        setSection = intArrayOf(0, 0, 0, 0)

        previousGeneral = -66
        previousEtat = etatSection.copyOf()

        forceNotifyOnce=false
        Log.d("Fmc7TOldFma", "Déconnecté (désabonné CAN).")
    }

    // ==========================================================
    // API
    // ==========================================================

    fun envoiDonneesSection(etat: IntArray) {

        // Pads with zeros or truncates to exactly 16. For example, 3 entries get 13 zeros
        // appended, and 20 entries keep only the first 16.
        val safeEtat =
            if (etat.size < 16) etat + IntArray(16 - etat.size)
            else etat.copyOf(16)

        // Any nonzero entry sets its bit. Example: etat [1,0,1] gives b0 = 5 and b1 = 0, so
        // setSection becomes [0,5,0,0].
        var b0 = 0
        for (i in 0..7) {
            if (safeEtat[i] != 0) b0 = b0 or (1 shl i)
        }

        var b1 = 0
        for (i in 8..15) {
            if (safeEtat[i] != 0) b1 = b1 or (1 shl (i - 8))
        }

        setSection = intArrayOf(
            0,
            b0,
            b1,
            0
        )
    }

    fun startModeAuto() {
        // Prevents a second send loop when auto mode is already running.
        if (autoJob?.isActive == true) return

        autoJob = scope.launch {
            try {
                while (isActive) {
                    CanPlugin.envoiDonnees(
                        4,
                        ID_CMD,
                        setSection
                    )
                    delay(250)
                }
            } catch (_: CancellationException) {
            } catch (t: Throwable) {
                Log.d("Fmc7TOldFma", "Erreur envoi AUTO", t)
            }
        }
    }

    /**
     * Manual mode only stops the auto loop; it sends nothing itself.
     */
    fun startModeManuel() {
        stopAutoCoroutine()
    }

    // ==========================================================
    // PARSING CAN
    // ==========================================================

    private fun parseTrame(donnees: String) {

        // Expects "$<id>,<dlc>,<bytes separated by single spaces>". Text that does not match is
        // ignored.
        val regex = Regex("""\$(\w+),(\d+),(.+)""")
        val match = regex.find(donnees) ?: return

        val idReelHex = match.groupValues[1]
        val dlc = match.groupValues[2].toIntOrNull() ?: return
        val corps = match.groupValues[3]

        // Only frames declaring 8 bytes with at least 8 tokens are used.
        if (dlc != 8) return

        val octetsHex = corps.split(" ")

        if (octetsHex.size < 8) return

        when (idReelHex.lowercase()) {
            ID_LECTURE_GN -> {
                val octet0 = octetsHex[0]
                val octet6 = octetsHex[6]

                // Only applies when byte 0 is 0x81. Byte 6 values 0x00/0x01 give 1, 0x02/0x03 give
                // 0, and anything else keeps the previous general.
                if (equalsHex(octet0, "81")) {
                    val v = hexToInt(octet6) ?: return
                    general = when (v) {
                        0x00, 0x01 -> 1
                        0x02, 0x03 -> 0
                        else -> general
                    }
                }
            }

            ID_LECTURE_SECTIONS -> {
                val octetCtrl = octetsHex[1]
                // Section frames are used only when byte 1 is 0x98.
                if (!equalsHex(octetCtrl, "98")) return

                // Only out[0..6] can become 1, and out[7..15] always stay 0.
                val octet3 = octetsHex[3]
                val octet4 = octetsHex[4]

                // If either byte is not valid hex, the frame is dropped and etatSection stays
                // unchanged.
                val b4 = hexToInt(octet4) ?: return
                val b3 = hexToInt(octet3) ?: return

                // Example: b4 = 0x24 and b3 = 0x01 set out[0] (0x04), out[3] (0x20) and out[6];
                // every other entry stays 0.
                val out = IntArray(16)

                // Sections 1 à 6 : bits 2..7 de l'octet 4, section 7 : bit 0 de l'octet 3
                out[0] = if ((b4 and 0x04) != 0) 1 else 0
                out[1] = if ((b4 and 0x08) != 0) 1 else 0
                out[2] = if ((b4 and 0x10) != 0) 1 else 0
                out[3] = if ((b4 and 0x20) != 0) 1 else 0
                out[4] = if ((b4 and 0x40) != 0) 1 else 0
                out[5] = if ((b4 and 0x80) != 0) 1 else 0
                out[6] = if ((b3 and 0x01) != 0) 1 else 0

                etatSection = out
            }
        }
    }

    // ==========================================================
    // NOTIFY COROUTINE
    // ==========================================================

    private fun startNotifyCoroutine() {
        if (notifyJob?.isActive == true) return

        notifyJob = scope.launch {
            try {
                while (isActive) {

                    // Compares against the snapshot taken at the last publication, not the last
                    // parsed frame.
                    val changed =
                        general != previousGeneral || !etatSection.contentEquals(previousEtat)

                    if (forceNotifyOnce || changed) {
                        SectionBus.notify(general, etatSection)
                        previousGeneral = general
                        // A copy, so the snapshot stays separate from the array handed to
                        // observers.
                        previousEtat = etatSection.copyOf()

                        forceNotifyOnce = false
                    }
                    // Polls every 50 ms, so a parsed change reaches SectionBus within about one
                    // period.
                    delay(50)
                }
            } catch (_: CancellationException) {
            } catch (t: Throwable) {
                Log.d("Fmc7TOldFma", "Erreur notify", t)
            }
        }
    }

    private fun stopNotifyCoroutine() {
        notifyJob?.cancel()
        notifyJob = null
    }

    private fun stopAutoCoroutine() {
        autoJob?.cancel()
        autoJob = null
    }

    /**
     * Returns null for anything that is not base-16 text, for example "zz".
     */
    private fun hexToInt(h: String): Int? = try {
        h.toInt(16)
    } catch (_: Throwable) {
        null
    }

    /**
     * The length check means "081" does not equal "81"; the case check means "9A" matches "9a".
     */
    private fun equalsHex(h: String, ref: String): Boolean =
        h.length == ref.length && h.equals(ref, ignoreCase = true)
}
