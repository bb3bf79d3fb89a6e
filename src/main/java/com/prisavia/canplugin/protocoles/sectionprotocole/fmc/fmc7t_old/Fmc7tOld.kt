/*
 * Talks to a section controller over CAN. CanPlugin frames are parsed into a general flag and a
 * 16-entry section array. A notify loop pushes that state to SectionBus whenever it changes,
 * checking every 50 ms. An optional auto loop sends the requested section bitmask every 250 ms.
 * Parsing and both loops share one single-threaded scope, so no two of them run at the same time,
 * and deconnexionFmc7tOld stops both loops and resets every state field to its start value.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc7t_old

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

object Fmc7tOld {

    // ----------------- Etat -----------------
    private var started = false
    private var canListener: ((String) -> Unit)? = null
    /**
     * IDs are compared after lowercasing, so frames may carry them in either case.
     */
    private val ID_LECTURE_SECTIONS = setOf("18ef8185", "18ef8283", "18ef8183", "18ef8182")
    private const val ID_LECTURE_GN = "18efff80"
    private const val ID_CMD = 0x18EFFFC0

    private var autoJob: Job? = null
    private var notifyJob: Job? = null

    // Etat parse
    internal var general: Int = -66
    internal var etatSection: IntArray = IntArray(16)
    // données envoyées
    internal var setSection: IntArray = intArrayOf(0, 0, 0, 0)
    // suivi variations + notify immédiat
    internal var previousGeneral: Int = -66
    /**
     * Holds a copy, so later comparisons are never made against the live array.
     */
    internal var previousEtat: IntArray = etatSection.copyOf()
    /**
     * Makes the first notify pass publish even when nothing has changed yet.
     */
    internal var forceNotifyOnce: Boolean = false

    // Scope Fmc7tOld (coroutine)
    // One thread: frames are parsed in arrival order, never while the state is compared.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    // ----------------- Cycle de vie -----------------
    fun initFmc7tOld() {
        // A second init is a no-op, so no second listener or notify loop is added.
        if (started) return
        started = true

        if (canListener == null) {
            // Each frame is parsed in its own coroutine on the scope's single thread, in the
            // order the frames arrived.
            canListener = { msg -> scope.launch { parseTrame(msg) } }
            CanPlugin.addCanListener(canListener!!)
        }

        forceNotifyOnce = true
        startNotifyCoroutine()

        Log.d("Fmc7TOld", "Initialisé (abonné CAN).")
    }

    fun deconnexionFmc7tOld() {
        if (!started) return
        started = false

        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null

        stopAutoCoroutine()
        stopNotifyCoroutine()

        // reset état
        general = -66
        etatSection = IntArray(16)
        setSection = intArrayOf(0, 0, 0, 0)
        previousGeneral = -66
        previousEtat = etatSection.copyOf()
        forceNotifyOnce = false

        Log.d("Fmc7TOld", "Déconnecté (désabonné CAN).")
    }

    // ----------------- API envoi -----------------
    fun envoiDonneesSection(etat: IntArray) {
        // Pads with zeros or truncates to 16 entries, so the loops below never index out of range.
        val tmp = if (etat.size < 16) etat + IntArray(16 - etat.size) else etat.copyOf(16)
        var page1 = 0
        // Any nonzero entry sets its bit: etat [1,0,1,0,0,0,0,0,0,1] gives page1 5 and page2 2, so
        // setSection becomes [0,5,2,0].
        for (i in 0 until 8) if (tmp[i] != 0) page1 = page1 or (1 shl i)
        var page2 = 0
        for (j in 8 until 16) if (tmp[j] != 0) page2 = page2 or (1 shl (j - 8))
        setSection = intArrayOf(0, page1, page2, 0)
    }

    fun startModeAuto() {
        // Keeps a second call from starting a second send loop.
        if (autoJob?.isActive == true) return
        autoJob = scope.launch {
            try {
                while (isActive) {
                    // setSection is read on every tick, so a new envoiDonneesSection value goes
                    // out within 250 ms.
                    CanPlugin.envoiDonnees(4, ID_CMD, setSection)
                    delay(250)
                }
            } catch (_: CancellationException) {
            } catch (t: Throwable) {
                Log.d("Fmc7TOld", "Erreur envoi AUTO", t)
            }
        }
    }

    fun startModeManuel() {
        stopAutoCoroutine()
    }

    // ----------------- Parse -----------------
    internal fun parseTrame(donnees: String) {
        // Expects "$ID,LEN,DATA", for example "$18EFFF80,8,81 00 00 00 00 00 01 00"; anything else
        // is dropped.
        val splitRegex = Regex("""\$(\w+),(\d+),(.+)""")
        val match = splitRegex.find(donnees) ?: return

        val id = match.groupValues[1]
        val taille = match.groupValues[2].toIntOrNull() ?: return
        val data = match.groupValues[3]
        // Frames whose length is not 8, or is not a number, are ignored.
        if (taille != 8) return

        val parts = data.split(" ")
        if (parts.size < 8) return

        val id1 = id.lowercase()
        when {
            id1 == ID_LECTURE_GN -> {
                val b0 = parts[0]
                val b6 = parts[6]
                // For the example frame, byte 0 is 81 and byte 6 is 0x01, so general becomes 1.
                // Values 2 or 3 give 0, and any other value leaves general unchanged.
                if (equalsHex(b0, "81")) {
                    val p6 = hexToInt(b6) ?: return
                    general = when (p6) {
                        0x00, 0x01 -> 1
                        0x02, 0x03 -> 0
                        else -> general
                    }
                }
            }
            ID_LECTURE_SECTIONS.contains(id1) -> {
                val b0 = parts[0]
                val b2 = parts[2]
                val b3 = parts[3]
                // Bits 3–7 of byte 2 map to sections 0–4 and bits 0–1 of byte 3 to sections 5–6,
                // while entries 7–15 stay 0. Byte 2 "18" (0x18) sets sections 0 and 1.
                if (equalsHex(b0, "88")) {
                    val page1 = hexToInt(b2) ?: return
                    val page2 = hexToInt(b3) ?: return
                    val arr = IntArray(16)
                    arr[0] = if (page1 and 0x08 != 0) 1 else 0
                    arr[1] = if (page1 and 0x10 != 0) 1 else 0
                    arr[2] = if (page1 and 0x20 != 0) 1 else 0
                    arr[3] = if (page1 and 0x40 != 0) 1 else 0
                    arr[4] = if (page1 and 0x80 != 0) 1 else 0
                    arr[5] = if (page2 and 0x01 != 0) 1 else 0
                    arr[6] = if (page2 and 0x02 != 0) 1 else 0
                    // A new array replaces the old one instead of being filled in place, so any
                    // array already handed to SectionBus is not mutated.
                    etatSection = arr
                }
            }
        }
    }

    // ----------------- Notify coroutine -----------------
    private fun startNotifyCoroutine() {
        if (notifyJob?.isActive == true) return
        notifyJob = scope.launch {
            try {
                while (isActive) {
                    // Catches changes to general and to any section entry since the last publish.
                    val stateChanged = (general != previousGeneral) || !etatSection.contentEquals(previousEtat)
                    if (forceNotifyOnce || stateChanged) {
                        SectionBus.notify(general, etatSection)
                        previousGeneral = general
                        // The copy is needed because etatSection itself is passed to SectionBus.
                        previousEtat = etatSection.copyOf()
                        forceNotifyOnce = false
                    }
                    delay(50)
                }
            } catch (_: CancellationException) {
            } catch (t: Throwable) {
                Log.d("Fmc7TOld", "Erreur notify", t)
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

    // ----------------- Helpers -----------------
    private fun hexToInt(h: String): Int? = try {
        // A token that is not hex yields null, and the callers then drop the whole frame.
        h.toInt(16)
    } catch (_: Throwable) {
        null
    }

    private fun equalsHex(h: String, ref: String): Boolean {
        // Case-insensitive, so "88" matches but a longer token such as "088" does not.
        return h.length == ref.length && h.equals(ref, ignoreCase = true)
    }
}
