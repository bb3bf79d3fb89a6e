/*
 * Drives a section controller over CAN. Incoming CanPlugin frames are parsed on a single-thread
 * scope into a 16-entry section state and a general value. A notify loop checks these every 50 ms
 * and publishes them on SectionBus when they change, and once right after init.
 * envoiDonneesSection packs a 16-entry command into a 4-value payload, which the auto loop resends
 * every 250 ms until startModeManuel cancels it. Frames are read only between initFmcViconV2 and
 * deconnexionFmcViconV2, and the latter resets every field to its start value.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmcviconv2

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

object FmcViconV2 {

    /**
     * ID_CMD is the identifier for outgoing frames. ID_LECTURE is matched case-insensitively
     * against the ecu field of incoming text frames.
     */
    private const val ID_CMD = 0x18EFFFC0
    private const val ID_LECTURE = "18efff80"

    private var autoJob: Job? = null
    private var notifyJob: Job? = null

    // One thread: frames are parsed in arrival order, never while the state is compared.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    private var canListener: ((String) -> Unit)? = null

    /**
     * general keeps its start value -66 until a status frame carries 0 to 3 in byte 6.
     */
    internal var general = -66
    internal var etatSection = IntArray(16) { 0 }
    internal var setSection = intArrayOf(0, 0, 0, 0)
    private var started = false

    // Valeurs précédentes pour détection de changement
    private var previousGeneral = -66
    /**
     * A snapshot, so the notify loop compares against earlier contents rather than against the
     * current array.
     */
    private var previousEtat = etatSection.copyOf()
    /**
     * Makes the next notify tick publish even when nothing changed, so observers receive the state
     * right after init.
     */
    internal var forceNotifyOnce = false

    // ============================================================
    // INITIALISATION / DECONNEXION
    // ============================================================

    fun initFmcViconV2() {
        // Repeated init calls do nothing while started, so only one CAN listener and one notify
        // loop exist.
        if (started) return
        started = true
        if (canListener == null) {
            canListener = { msg ->
                scope.launch { parseTrameFmcViconV2(msg) }
            }
            CanPlugin.addCanListener(canListener!!)
        }
        forceNotifyOnce = true
        startNotifyCoroutine()
        Log.d("FmcViconV2", "Initialisé (abonné CAN).")
    }

    fun deconnexionFmcViconV2() {
        if (!started) return
        started = false

        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null

        stopAutoCoroutine()
        stopNotifyCoroutine()

        // These resets repeat the field initialisers, so a later init behaves like the first.
        general = -66
        etatSection = IntArray(16) { 0 }
        setSection = intArrayOf(0, 0, 0, 0)
        previousGeneral = -66
        previousEtat = etatSection.copyOf()
        forceNotifyOnce = false
        Log.d("FmcViconV2", "Déconnecté (désabonné CAN).")
    }

    // ============================================================
    // ENVOI DES COMMANDES CAN
    // ============================================================

    fun envoiDonneesSection(etat: IntArray) {
        // Pads with zeros or truncates to exactly 16 entries, so a 3-entry array [1, 0, 1] becomes
        // [1, 0, 1, 0, …, 0].
        val etatLocal = if (etat.size < 16) etat + IntArray(16 - etat.size) else etat.copyOf(16)
        // mapping 16 -> 4 octets (0..3)
        var b2 = 0
        // Entry k in 0..7 sets bit k, and any nonzero value counts as on. [1, 0, 1] gives b2 =
        // 0b101 = 5, b3 = 0 and a payload of [0, 5, 0, 0].
        for (k in 0..7) if (etatLocal[k] != 0) b2 = b2 or (1 shl k)
        var b3 = 0
        for (k in 8..15) if (etatLocal[k] != 0) b3 = b3 or (1 shl (k - 8))
        setSection = intArrayOf(0, b2, b3, 0)
    }

    fun startModeAuto() {
        // Only one auto loop runs at a time, so a second call does not double the send rate.
        if (autoJob?.isActive == true) return
        autoJob = scope.launch {
            try {
                while (isActive) {
                    // setSection is read on every tick, so a new command from envoiDonneesSection
                    // goes out within 250 ms without restarting the loop.
                    CanPlugin.envoiDonnees(4, ID_CMD, setSection)
                    delay(250)
                }
            } catch (e: CancellationException) {
                // fin de coroutine normale
            } catch (t: Throwable) {
                Log.d("FmcViconV2", "Erreur envoi AUTO", t)
            }
        }
    }

    fun startModeManuel() {
        stopAutoCoroutine()
    }

    // ============================================================
    // PARSING TRAME CAN ENTRANTE
    // ============================================================

    internal fun parseTrameFmcViconV2(donnees: String) {
        // Expects "$<ecu>,<size>,<space-separated hex bytes>". The regex uses find, so text before
        // the "$" is allowed. Frames that do not match, or whose size is not a number, are
        // ignored.
        val regex = Regex("""\$(\w+),(\d+),(.+)""")
        val match = regex.find(donnees) ?: return
        val (ecu, sizeStr, dataStr) = match.destructured
        val size = sizeStr.toIntOrNull() ?: return

        if (ecu.equals(ID_LECTURE, ignoreCase = true) && size == 8) {
            val octets = dataStr.split(" ")
            // Frames with fewer than 8 byte tokens are ignored even when size says 8.
            if (octets.size >= 8) {
                val byte0 = octets[0]
                val byte4 = octets[4]
                val byte5 = octets[5]
                val byte6 = octets[6]

                // Only frames whose first byte is 81 change the state. equalsHex also checks
                // length, so "081" does not match.
                if (equalsHex(byte0, "81")) {
                    val b4 = hexToInt(byte4) ?: return
                    val b5 = hexToInt(byte5) ?: return
                    // construire IntArray(16) selon spécification
                    val etat = IntArray(16) { 0 }
                    // Bits 2–7 of byte 4 give sections 0–5, and bits 0–2 of byte 5 give sections
                    // 6–8. Sections 9–15 stay 0. For example, byte 4 = 0C and byte 5 = 01 turn on
                    // sections 0, 1 and 6.
                    etat[0] = if ((b4 and 0x04) != 0) 1 else 0
                    etat[1] = if ((b4 and 0x08) != 0) 1 else 0
                    etat[2] = if ((b4 and 0x10) != 0) 1 else 0
                    etat[3] = if ((b4 and 0x20) != 0) 1 else 0
                    etat[4] = if ((b4 and 0x40) != 0) 1 else 0
                    etat[5] = if ((b4 and 0x80) != 0) 1 else 0
                    etat[6] = if ((b5 and 0x01) != 0) 1 else 0
                    etat[7] = if ((b5 and 0x02) != 0) 1 else 0
                    etat[8] = if ((b5 and 0x04) != 0) 1 else 0

                    // The section state is stored before byte 6 is parsed. If byte 6 is not valid
                    // hex, the sections still update but general does not.
                    etatSection = etat

                    val newGeneral = hexToInt(byte6) ?: return
                    // Byte 6 values 0 or 1 give 1, and 2 or 3 give 0. Any other value keeps the
                    // previous general.
                    general = when (newGeneral) {
                        0, 1 -> 1
                        2, 3 -> 0
                        else -> general
                    }
                }
            }
        }
    }

    // ============================================================
    // COROUTINES
    // ============================================================

    private fun startNotifyCoroutine() {
        if (notifyJob?.isActive == true) return
        notifyJob = scope.launch {
            try {
                while (isActive) {
                    // A state that appears and reverts within one 50 ms tick is never published.
                    val changed = general != previousGeneral || !etatSection.contentEquals(previousEtat)
                    if (forceNotifyOnce || changed) {
                        SectionBus.notify(general, etatSection)
                        previousGeneral = general
                        // The previous state is copied here so that the next comparison is against
                        // what was actually published.
                        previousEtat = etatSection.copyOf()
                        forceNotifyOnce = false
                    }
                    delay(50)
                }
            } catch (e: CancellationException) {
                // fin de coroutine normale
            } catch (t: Throwable) {
                Log.d("FmcViconV2", "Erreur notify", t)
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

    // ============================================================
    // UTILITAIRES
    // ============================================================

    private fun hexToInt(h: String): Int? = h.toIntOrNull(16)
    /**
     * Both strings must have the same length, and the comparison ignores case.
     */
    private fun equalsHex(h: String, ref: String) = h.length == ref.length && h.equals(ref, ignoreCase = true)
}
