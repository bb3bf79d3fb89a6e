/*
 * Runs the FMC9T section protocol over CAN. initFmc9t subscribes a listener that parses each
 * incoming frame into general and etatSection. It also starts a 50 ms loop that publishes those
 * values on SectionBus whenever they change, and once right after init. envoiDonneesSection packs
 * a section state into setSection, which startModeAuto sends every 250 ms until startModeManuel or
 * deconnexionFmc9t cancels it. deconnexionFmc9t unsubscribes, stops both loops and resets all
 * state to its starting values.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc9t

import android.util.Log
import com.prisavia.canplugin.CanPlugin
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

object Fmc9t {

    private var started = false
    private var canListener: ((String) -> Unit)? = null

    private const val ID_CMD = 0x18EFFFC0

    /**
     * Compared case-insensitively with the identifier field of each parsed frame.
     */
    private const val ID_LECTURE = "18efff80"

    // =========================
    // Params
    // =========================
    internal var forceNotifyOnce = false

    private var notifyJob: Job? = null

    // =========================
    // Etats
    // =========================
    internal var general: Int = -66

    /**
     * Always 16 entries: parsing fills the first nine from the frame and leaves the rest at zero.
     */
    internal var etatSection: IntArray = IntArray(16)

    /**
     * Payload sent by the auto loop; it starts as all zeros, so starting auto mode before any
     * envoiDonneesSection call sends zeros.
     */
    internal var setSection: IntArray = intArrayOf(0, 0, 0, 0)

    private var previousGeneral: Int = -66
    /**
     * A separate copy, so the notify loop compares against a snapshot rather than the live array.
     */
    private var previousEtat: IntArray = etatSection.copyOf()

    // =========================
    // Coroutines
    // =========================
    // One thread: frames are parsed in arrival order, never while the state is compared.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private var autoJob: Job? = null

    // =========================
    // INIT
    // =========================
    fun initFmc9t() {

        // A repeated init does nothing until deconnexionFmc9t has cleared the flag.
        if (started) return
        started = true

        // ---- CAN
        if (canListener == null) {

            canListener = { donnees ->
                scope.launch { parseTrameFmc9T(donnees) }
            }

            CanPlugin.addCanListener(canListener!!)
        }

        // ---- Coroutine unique
        forceNotifyOnce = true
        // forceNotifyOnce is set first so the loop's first pass publishes the state even though it
        // equals the previous snapshot.
        startNotifyCoroutine()

        Log.d("Fmc9T", "Initialisé (abonné CAN).")
    }

    // =========================
    // DÉCONNEXION
    // =========================
    fun deconnexionFmc9t() {

        if (!started) return
        started = false

        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null

        stopAutoCoroutine()
        stopNotifyCoroutine()

        // These match the initial values, so a later init starts from the same state.
        general = -66
        etatSection = IntArray(16)
        setSection = intArrayOf(0, 0, 0, 0)

        previousGeneral = -66
        previousEtat = etatSection.copyOf()

        forceNotifyOnce = false

        Log.d("Fmc9T", "Déconnecté (désabonné CAN).")
    }

    // =========================
    // ENVOI
    // =========================
    fun envoiDonneesSection(etat: IntArray) {

        // Normalizes the input to exactly 16 entries: a 3-entry array gets 13 zeros appended, and
        // a 20-entry array keeps only its first 16.
        val copy = if (etat.size < 16)
            etat + IntArray(16 - etat.size)
        else
            etat.copyOf(16)

        var data8 = 0
        var data9 = 0

        // Any nonzero entry sets its bit. For example, entries 0 and 2 set give data8 = 5, and
        // entry 8 alone gives data9 = 1.
        for (i in 0..7) if (copy[i] != 0) data8 = data8 or (1 shl i)
        for (i in 8..15) if (copy[i] != 0) data9 = data9 or (1 shl (i - 8))

        // sections 1..8 dans le 2e octet, 9..16 dans le 3e
        setSection = intArrayOf(
            0,
            data8,
            data9,
            0
        )
    }

    // =========================
    // AUTO
    // =========================

    fun startModeAuto() {

        // Prevents a second send loop while one is running.
        if (autoJob?.isActive == true) return

        autoJob = scope.launch {
            try {
                while (isActive) {
                    // setSection is read on every tick, so a later envoiDonneesSection call goes
                    // out on the next send.
                    CanPlugin.envoiDonnees(4, ID_CMD, setSection)
                    delay(250)
                }
            } catch (_: CancellationException) {
            } catch (t: Throwable) {
                Log.d("Fmc9T", "Erreur envoi AUTO", t)
            }
        }
    }

    fun startModeManuel() {
        stopAutoCoroutine()
    }

    // =========================
    // PARSE
    // =========================
    internal fun parseTrameFmc9T(donnees: String) {

        val regex = Regex("\\$(\\w+),(\\d+),(.+)")
        val match = regex.find(donnees) ?: return

        val (id, dlcString, dataString) = match.destructured
        val dlc = dlcString.toIntOrNull() ?: return

        // Frames with another identifier, or with a length other than 8, are ignored.
        if (!id.equals(ID_LECTURE, true) || dlc != 8) return

        // Example: "$18EFFF80,8,81 00 00 00 06 01 02 00" gives value1 = 0x06, so entries 0 and 1
        // are set. value2 = 0x01 sets entry 7, and byte 6 = 2 sets general to 0.
        val bytes = dataString.split(" ")
        // Fewer than eight tokens discard the frame; extra tokens are accepted and ignored.
        if (bytes.size < 8) return

        val b0 = bytes[0]
        val b4 = bytes[4]
        val b5 = bytes[5]
        val b6 = bytes[6]

        // equalsHex also checks the length, so a token such as "081" is rejected.
        if (!equalsHex(b0, "81")) return

        // A token that is not hex aborts the whole frame and leaves the previous state untouched.
        val value1 = hexToInt(b4) ?: return
        val value2 = hexToInt(b5) ?: return

        // 9 sections : bits 1..7 de l'octet 4, bits 0..1 de l'octet 5
        val sections = intArrayOf(
            if ((value1 and (1 shl 1)) != 0) 1 else 0,
            if ((value1 and (1 shl 2)) != 0) 1 else 0,
            if ((value1 and (1 shl 3)) != 0) 1 else 0,
            if ((value1 and (1 shl 4)) != 0) 1 else 0,
            if ((value1 and (1 shl 5)) != 0) 1 else 0,
            if ((value1 and (1 shl 6)) != 0) 1 else 0,
            if ((value1 and (1 shl 7)) != 0) 1 else 0,
            if ((value2 and (1 shl 0)) != 0) 1 else 0,
            if ((value2 and (1 shl 1)) != 0) 1 else 0,
        )

        // Complété à 16 éléments
        etatSection = IntArray(16) { i -> if (i < sections.size) sections[i] else 0 }

        // If byte 6 is not hex, the sections are still updated but general keeps its value; values
        // above 3 also keep it.
        val value3 = hexToInt(b6)
        if (value3 != null) {
            general = when (value3) {
                0, 1 -> 1
                2, 3 -> 0
                else -> general
            }
        }
    }
    // =========================
    // NOTIFY
    // =========================
    private fun startNotifyCoroutine() {

        if (notifyJob?.isActive == true) return

        notifyJob = scope.launch {
            try {
                while (isActive) {

                    // Detects a change in either value since the last publication.
                    val changed =
                        general != previousGeneral ||
                                !etatSection.contentEquals(previousEtat)

                    if (forceNotifyOnce || changed) {

                        SectionBus.notify(general, etatSection)

                        previousGeneral = general
                        previousEtat = etatSection.copyOf()

                        forceNotifyOnce = false
                    }

                    // Polling every 50 ms means several frames arriving between passes produce
                    // only one notification, carrying the latest state.
                    delay(50)
                }

            } catch (_: CancellationException) {
            } catch (t: Throwable) {
                Log.d("Fmc9T", "Erreur notify", t)
            }
        }
    }

    private fun stopNotifyCoroutine() {
        // Cancelled and nulled so that startNotifyCoroutine can launch a fresh loop.
        notifyJob?.cancel()
        notifyJob = null
    }

    private fun stopAutoCoroutine() {
        autoJob?.cancel()
        autoJob = null
    }

    // =========================
    // HELPERS
    // =========================
    private fun hexToInt(h: String) = h.toIntOrNull(16)

    /**
     * Case-insensitive, so "81" and a lowercase token both match.
     */
    private fun equalsHex(h: String, ref: String) =
        h.length == ref.length && h.equals(ref, true)
}
