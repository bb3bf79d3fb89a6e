/*
 * Bridges an FMC-7T section controller on the CAN bus to SectionBus. Each CAN text frame is parsed
 * into general and etatSection on a single-thread coroutine scope, using the manual or auto parser
 * according to modeAuto. A notify loop on the same scope checks those fields every 50 ms and
 * pushes changes to SectionBus. In auto mode a second loop sends a ping and the setSection payload
 * built by envoiDonneesSection at least every 250 ms. initFmc7t must run before frames are parsed
 * or notified, and deconnexionFmc7t undoes it and resets all state.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc7t

import android.os.SystemClock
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

/**
 * Plugin sections FMC-7T.
 *  - **CAN → SectionBus** : on s'abonne à CanPlugin, on met à jour l'état puis on notifie SectionBus.
 */
object Fmc7t {

    private const val ID_LECTURE = "18efff80"
    private const val ID_CMD = 0x18EFFFC0

    /**
     * Both the ping and the section payload are resent once this much time has passed, even when
     * nothing changed.
     */
    private const val SEND_INTERVAL_MS = 250L
    /**
     * Poll period of the notify loop, so a state change reaches SectionBus at most about this
     * late.
     */
    private const val NOTIFY_TICK_MS = 50L

    private var started = false
    private var canListener: ((String) -> Unit)? = null

    internal var modeAuto: Boolean = false

    /**
     * Keeps its initial value until a frame whose general byte is 0..3 is parsed.
     */
    internal var general: Int = -66
    /**
     * Sixteen 0/1 entries; the parsers replace the whole array instead of writing single elements.
     */
    internal var etatSection: IntArray = IntArray(16)
    /**
     * Command payload [0, low byte, high byte, 0], read by the auto send loop.
     */
    internal var setSection: IntArray = intArrayOf(0,0,0,0)
    private var autoSendJob: Job? = null
    private var notifyJob: Job? = null
    /**
     * Snapshots the notify loop compares against to detect changes.
     */
    private var previousGeneral: Int = general
    private var previousEtat: IntArray = etatSection.copyOf()
    /**
     * Makes the next notify tick publish the current state even if nothing changed, so subscribers
     * get it right after init.
     */
    private var forceNotifyOnce = false

    // One thread: frames are parsed in arrival order, never while the state is compared.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    fun initFmc7t() {
        // Repeated calls are ignored until deconnexionFmc7t runs.
        if (started) return
        started = true
        modeAuto = false

        // s'abonner aux messages CAN via CanPlugin
        if (canListener == null) {
            // Each frame is parsed in its own coroutine on the scope's single thread, one at a
            // time.
            canListener = { msg ->
                scope.launch {
                    // modeAuto is read when the coroutine runs, not when the frame arrives.
                    if (!modeAuto) parseTrameModeManuel(msg) else parseTrameModeAuto(msg)
                }
            }
            CanPlugin.addCanListener(canListener!!)
        }

        forceNotifyOnce = true
        startNotifyCoroutine()
        Log.d("Fmc7T", "Initialisé (abonné CAN).")
    }

    fun deconnexionFmc7t() {
        if (!started) return
        started = false
        canListener?.let { CanPlugin.removeCanListener(it) } // s'assurer de la deconnection
        canListener = null
        stopModeAutoEnvoiPeriodic()
        stopNotifyCoroutine()
        // reset état
        general = -66
        etatSection = IntArray(16)
        setSection = intArrayOf (0,0,0,0)
        // Snapshots match the cleared state; the next initFmc7t still publishes once through
        // forceNotifyOnce.
        previousGeneral = general
        previousEtat = etatSection.copyOf()
        forceNotifyOnce = false
        Log.d("Fmc7T", "Déconnecté (désabonné CAN).")
    }

    /**
     * Consignes sections.
     * etat: IntArray(16), chaque valeur 0 == OFF, !=0 == ON (bit à position)
     * Le payload (octets bas / haut) est stocké dans setSection et envoyé par la boucle périodique.
     */
    fun envoiDonneesSection(etat: IntArray) {
        // Short input is padded with zeros and long input is cut to 16, so indexes 0..15 are
        // always valid.
        val arr = if (etat.size < 16) etat + IntArray(16 - etat.size) else etat.copyOf(16)
        // Example: sections 0, 2 and 9 on gives bas = 5 and haut = 2 (1 shl 1), so the payload is
        // [0, 5, 2, 0].
        val bas = (0..7).fold(0) { acc, i -> if (arr[i] != 0) acc or (1 shl i) else acc }
        val haut = (8..15).fold(0) { acc, i -> if (arr[i] != 0) acc or (1 shl (i - 8)) else acc }
        this.setSection = intArrayOf(0, bas, haut, 0)
    }

    internal fun parseTrameModeManuel(trame: String) {
        // Expected text is "$<id>,<count>,<space-separated hex bytes>"; find also accepts leading
        // text before the '$'.
        val regex = Regex("""\$(\w+),(\d+),(.+)""")
        val match = regex.find(trame) ?: return
        val (id, nbrstr, data) = match.destructured
        val nbr = nbrstr.toIntOrNull() ?: return
        if (nbr != 8) return

        val tabData = data.trim().split("\\s+".toRegex())
        if (tabData.size < 8) return
        // Byte 0 must be exactly the two characters "81" in any case, so "081" is rejected.
        if (!id.equals(ID_LECTURE, ignoreCase = true) || !equalsHex(tabData[0], "81")) return

        val bas = hexToInt(tabData[4]) ?: return
        val haut = hexToInt(tabData[5]) ?: return
        val gen = hexToInt(tabData[6]) ?: return

        val etat = IntArray(16)
        // Sections 0..6 come from bits 2..7 of byte 4 and bit 0 of byte 5; sections 7..15 stay 0.
        // Example: bas 0x0C and haut 0x01 turn sections 0, 1 and 6 on.
        etat[0] = if ((bas and 0x04) != 0) 1 else 0
        etat[1] = if ((bas and 0x08) != 0) 1 else 0
        etat[2] = if ((bas and 0x10) != 0) 1 else 0
        etat[3] = if ((bas and 0x20) != 0) 1 else 0
        etat[4] = if ((bas and 0x40) != 0) 1 else 0
        etat[5] = if ((bas and 0x80) != 0) 1 else 0
        etat[6] = if ((haut and 0x01) != 0) 1 else 0

        etatSection = etat
        // gen 0 or 1 maps to 0, gen 2 or 3 maps to 1, and any other value keeps the previous
        // general.
        general = when (gen) {
            0, 1 -> 0
            2, 3 -> 1
            else -> general
        }
        // A general of 0 reports every section off, whatever the bits said.
        if (general == 0) etatSection = IntArray(16)
    }

    internal fun parseTrameModeAuto(trame: String) {
        val regex = Regex("""\$(\w+),(\d+),(.+)""")
        val match = regex.find(trame) ?: return
        val (id, nbrStr, data) = match.destructured
        val nbre = nbrStr.toIntOrNull() ?: return
        val tabData = data.trim().split("\\s+".toRegex())
        if (tabData.isEmpty()) return

        if (id.equals("18efc0b4", ignoreCase = true)) {
            if (nbre == 7) {
                // A count-7 frame from this id is used only if one of its first seven bytes is
                // "ff".
                if (!tabData.take(7).any { it.equals("ff", ignoreCase = true) }) return
                val octet1 = tabData.getOrNull(1) ?: return
                val octet2 = tabData.getOrNull(2) ?: return
                try {
                    // Bytes 1 and 2 are expanded low bit first: bit i of byte 1 becomes section i
                    // and bit i of byte 2 becomes section 8+i. Example: "05","01" turns sections
                    // 0, 2 and 8 on.
                    val v1 = octet1.toInt(16).toString(2).padStart(8, '0').reversed()
                    val v2 = octet2.toInt(16).toString(2).padStart(8, '0').reversed()
                    val bin = v1 + v2
                    val etat = bin.map { it.digitToInt() }.toIntArray()
                    this.etatSection = etat
                } catch (ex: Throwable) {
                    // On a conversion error etatSection is left unchanged.
                    Log.d("FMC7T", "Erreur conversion sections: ${ex.message}", ex)
                }
            }
        } else if (nbre == 8) {
            // In auto mode these frames only update general; section bits come from the branch
            // above.
            if (tabData.size < 8) return
            if (!id.equals(ID_LECTURE, ignoreCase = true) || !equalsHex(tabData[0], "81")) return
            val genercmd = hexToInt(tabData[6]) ?: return
            this.general = when (genercmd) {
                0, 1 -> 0
                2, 3 -> 1
                else -> general
            }
            if (this.general == 0) this.etatSection = IntArray(16)
        }
    }

    /** Active l'envoi périodique (ping + état sections). */
    fun startEnvoiPeriodicEtModeAuto() {
        // If a send job is already running, nothing changes, including modeAuto.
        if (autoSendJob?.isActive == true) return
        modeAuto = true

        autoSendJob = scope.launch {
            var lastSent: IntArray? = null
            var lastSendTime = 0L
            var lastPingTime = 0L

            try {
                while (isActive) {
                    val now = SystemClock.elapsedRealtime()

                    if (now - lastPingTime >= SEND_INTERVAL_MS) {
                        // Ping payload [2, 1]; startModeManuel sends [2, 0] on the same id.
                        CanPlugin.envoiDonnees(2, ID_CMD, intArrayOf(2, 1))
                        lastPingTime = now
                    }

                    // The copy becomes lastSent, so a later replacement of setSection is detected
                    // by content.
                    val current = setSection.copyOf()
                    val changed = !current.contentEquals(lastSent)
                    val needTimeout = now - lastSendTime >= SEND_INTERVAL_MS

                    // Sent on change, on the first pass, or after 250 ms; with the 20 ms delay a
                    // change goes out within about one tick.
                    if (changed || lastSent == null || needTimeout) {
                        CanPlugin.envoiDonnees(4, ID_CMD, current)
                        lastSent = current
                        lastSendTime = now
                    }

                    delay(20)
                }
            } catch (e: CancellationException) {
                // annulation — ne pas relancer
            } catch (t: Throwable) {
                // Any other error ends the job, so startEnvoiPeriodicEtModeAuto can launch a new
                // one.
                Log.d("EnvoiPeriodic", "Erreur envoi périodique", t)
            }
        }

    }

    private fun stopModeAutoEnvoiPeriodic() {
        // Cancellation takes effect at the loop's next delay.
        autoSendJob?.cancel()
        autoSendJob = null
        modeAuto = false
    }

    fun startModeManuel() {
        stopModeAutoEnvoiPeriodic()
        // modeAuto is already false, so frames parsed after this use the manual parser.
        CanPlugin.envoiDonnees(2, ID_CMD, intArrayOf(2, 0))
    }

    private fun startNotifyCoroutine() {
        if (notifyJob?.isActive == true) return
        notifyJob = scope.launch {
            try {
                while (isActive) {
                    // Runs on the same single thread as the parsers, so it never sees a
                    // half-applied frame.
                    val changed = (general != previousGeneral) || !etatSection.contentEquals(previousEtat)
                    if (forceNotifyOnce || changed) {
                        SectionBus.notify(general, etatSection)
                        previousGeneral = general
                        previousEtat = etatSection.copyOf()
                        forceNotifyOnce = false
                    }
                    delay(NOTIFY_TICK_MS)
                }
            } catch (e: CancellationException) {
                // ok
            } catch (t: Throwable) {
                Log.d("Fmc7T", "Erreur notify", t)
            }
        }
    }

    private fun stopNotifyCoroutine() {
        notifyJob?.cancel()
        notifyJob = null
    }

    /**
     * Returns null for non-hex text instead of throwing, so callers drop the frame.
     */
    private fun hexToInt(h: String): Int? = try {
        h.toInt(16)
    } catch (e: Throwable) {
        null
    }

    private fun equalsHex(h: String, ref: String): Boolean =
        h.length == ref.length && h.equals(ref, ignoreCase = true)
}
