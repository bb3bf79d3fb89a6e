/*
 * Keeps one section controller in step over CAN. Incoming frames update a cached general state and
 * per-section states. A polling coroutine pushes changes to SectionBus, and an optional auto
 * coroutine resends packed section commands. initFmc5t subscribes and starts notifying.
 * deconnexionFmc5t unsubscribes, cancels both jobs and restores the starting values. Parsing and
 * both loops share the single-threaded scope, while init, deconnexion and envoiDonneesSection
 * write fields from the caller's thread.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc5t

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

object Fmc5t {
    private var started = false

    // --- Listener CAN ---
    private var canListener: ((String) -> Unit)? = null

    // --- Coroutines ---
    private var autoJob: Job? = null   // envoi auto
    private var notifyJob: Job? = null // notifications Unity

    // One thread: frames are parsed in arrival order, never while the state is compared.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private const val ID_LECTURE_GN = "18efff80"
    private val ID_LECTURE_SECTIONS = setOf("18ef8185", "18ef8283", "18ef8183", "18ef8182")

    // --- État courant ---
    private var general = -66
    private var etatSection = IntArray(16)
    private var setSection = intArrayOf(0,0,0,0)

    // --- Dernier envoyé à Unity ---
    private var previousGeneral = -66
    private var previousEtat = etatSection.copyOf()
    private var forceNotifyOnce = false

    private const val ID_CMD = 0x18EFFFC0

    fun initFmc5t() {
        if (started) return
        started = true

        // 🔹 S’abonner au CAN (une seule fois)
        if (canListener == null) {
            // Each received frame gets its own coroutine, so the CAN callback returns without
            // parsing.
            canListener = { msg -> scope.launch { parseTrame(msg) } }
            CanPlugin.addCanListener(canListener!!)
        }

        // The starting general equals previousGeneral, so without this flag Unity would get no
        // first update until a frame changed something.
        forceNotifyOnce = true
        startNotifyCoroutine()

        Log.d("Fmc5T", "Initialisé (abonné CAN).")
    }

    fun deconnexionFmc5t() {
        if (!started) return
        started = false

        // 🔹 Se désabonner du CAN
        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null

        // Stop coroutines
        stopAutoCoroutine()
        stopNotifyCoroutine()

        // Reset état
        general = -66
        etatSection = IntArray(16)
        setSection = intArrayOf(0,0,0,0)

        previousGeneral = -66
        previousEtat = etatSection.copyOf()
        forceNotifyOnce = false

        Log.d("Fmc5T", "Déconnecté (désabonné CAN).")
    }

    // --- Envoi auto ---
    fun envoiDonneesSection(etat: IntArray) {
        // Short input is padded with zeros and long input is cut to 16; any non-zero entry counts
        // as on. Example: [1, 0, 1] gives o2 = 5 and o3 = 0, so setSection becomes [0, 5, 0, 0].
        val trame = if (etat.size < 16) etat + IntArray(16 - etat.size) else etat.copyOf(16)
        var o2 = 0
        for (i in 0 until 8) if (trame[i] != 0) o2 = o2 or (1 shl i)
        var o3 = 0
        for (i in 8 until 16) if (trame[i] != 0) o3 = o3 or (1 shl (i - 8))
        setSection = intArrayOf(0, o2, o3, 0)
    }

    fun startModeAuto() {
        // A cancelled or failed job is inactive, so a new loop starts in its place.
        if (autoJob?.isActive == true) return
        autoJob = scope.launch {
            try {
                while (isActive) {
                    // setSection is read on every tick, so a new value from envoiDonneesSection
                    // goes out within 250 ms.
                    CanPlugin.envoiDonnees(4, ID_CMD, setSection)
                    delay(250L)
                }
            } catch (e: CancellationException) { } catch (e: Throwable) {
                Log.d("Fmc5T", "Erreur envoi AUTO", e)
            }
        }
    }

    fun startModeManuel() { stopAutoCoroutine() }

    // --- Parsing CAN ---
    private fun parseTrame(donnees: String) {
        // Matches text like "$18efff80,8,81 00 00 00 00 00 01 00", meaning id, length and
        // space-separated hex bytes.
        val regex = Regex("""\$(\w+),(\d+),(.+)""")
        val result = regex.find(donnees) ?: return
        val (canIdStr, dlcStr, dataStr) = result.destructured
        val canLength = dlcStr.toIntOrNull() ?: return
        // A non-numeric length, any length other than 8, or fewer than 8 tokens drops the frame.
        if (canLength != 8) return

        val data = dataStr.split(" ")
        if (data.size < 8) return

        when (canIdStr.lowercase()) {
            ID_LECTURE_GN -> {
                // equalsHex also requires equal length, so "081" does not match.
                if (!equalsHex(data[0], "81")) return
                val b6 = hexToInt(data[6]) ?: return
                // A byte 6 of 0 or 1 gives 1, and 2 or 3 gives 0. Other values keep the last
                // general. The example frame above gives 1.
                general = when (b6) { 0, 1 -> 1; 2, 3 -> 0; else -> general }
            }
            in ID_LECTURE_SECTIONS -> {
                if (!equalsHex(data[0], "88")) return
                val o1 = hexToInt(data[2]) ?: return
                val o2 = hexToInt(data[3]) ?: return
                // A fresh array replaces the state, so only sections 0 to 4 can be on. Example:
                // data[2] "30" and data[3] "01" turn on sections 0, 1 and 4.
                etatSection = IntArray(16).apply {
                    this[0] = if ((o1 and 0x10) != 0) 1 else 0
                    this[1] = if ((o1 and 0x20) != 0) 1 else 0
                    this[2] = if ((o1 and 0x40) != 0) 1 else 0
                    this[3] = if ((o1 and 0x80) != 0) 1 else 0
                    this[4] = if ((o2 and 0x01) != 0) 1 else 0
                }
            }
        }
    }

    // --- Notify Unity via SectionBus ---
    private fun startNotifyCoroutine() {
        if (notifyJob?.isActive == true) return
        notifyJob = scope.launch {
            try {
                while (isActive) {
                    // Polling every 50 ms folds several frames arriving between ticks into one
                    // update carrying the latest state.
                    val stateChanged = general != previousGeneral ||
                            !etatSection.contentEquals(previousEtat)
                    if (forceNotifyOnce || stateChanged) {
                        SectionBus.notify(general, etatSection)
                        previousGeneral = general
                        previousEtat = etatSection.copyOf()
                        forceNotifyOnce = false
                    }
                    delay(50L)
                }
            } catch (e: CancellationException) { } catch (e: Throwable) {
                Log.d("Fmc5T", "Erreur notify", e)
            }
        }
    }

    private fun stopNotifyCoroutine() {
        notifyJob?.cancel()
        notifyJob = null
    }

    // --- Utils ---
    private fun stopAutoCoroutine() {
        autoJob?.cancel()
        autoJob = null
    }
    private fun hexToInt(h: String): Int? = try { h.toInt(16) } catch (_: Throwable) { null }
    private fun equalsHex(h: String, ref: String): Boolean = h.length == ref.length && h.equals(ref, ignoreCase = true)
}
