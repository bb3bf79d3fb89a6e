/*
 * Tracks the 16 section states of a QuantronE controller from CAN frames and sends section
 * commands back over CAN. Each text frame from the CAN listener is parsed on a single-thread
 * scope. Frames with id 18efc0b4 and DLC 7 replace etatSection. A 50 ms loop publishes etatSection
 * to SectionBus after init or whenever it changes. In auto mode, a 20 ms loop sends setSection,
 * which envoiDonneesSection fills. init must run before frames are read, and deconnexion cancels
 * both loops and resets all state.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.kuhnquantrone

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

object KuhnQuantronE {
    // One thread: frames are parsed in arrival order, never while the state is compared.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private var canListener: ((String) -> Unit)? = null
    private var notifyJob: Job? = null
    private var envoiJob: Job? = null
    /**
     * Guards init and deconnexion so that repeated calls do nothing until the opposite call has
     * run.
     */
    private var started = false

    private var general = -66
    private var etatSection = IntArray(16)
    /**
     * These are four values sent as the 4 data bytes. Index 1 holds sections 0–7, index 2 holds
     * sections 8–15, and the first and last are always 0.
     */
    private var setSection = intArrayOf(0, 0, 0, 0)

    private var previousGeneral = -66
    private var previousEtatSection = etatSection.copyOf()
    private var forceNotifyOnce = false

    fun init() {
        if (started) return
        started = true

        if (canListener == null) {
            // Each message gets its own coroutine, but the scope has parallelism 1, so frames
            // never run concurrently with each other or with the notify loop.
            canListener = { message -> scope.launch { parseTrame(message) } }
            CanPlugin.addCanListener(canListener!!)
        }
        // déclenche l’envoi du tout premier état après (re)connexion
        forceNotifyOnce = true

        startNotifyCoroutine()
        Log.d("KuhnQuantronE", "KuhnQuantronE initialisé (abonné CAN).")
    }

    fun deconnexion() {
        if (!started) return
        started = false

        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null

        notifyJob?.cancel()
        notifyJob = null

        envoiJob?.cancel()
        envoiJob = null

        // The state is reset to its starting values so the next init begins clean and
        // forceNotifyOnce publishes it again.
        general = -66
        etatSection = IntArray(16)
        previousGeneral = -66
        previousEtatSection = etatSection.copyOf()
        forceNotifyOnce = false

        setSection = intArrayOf(0, 0, 0, 0)

        Log.d("KuhnQuantronE", "KuhnQuantronE déconnecté (désabonné CAN).")
    }

    fun envoiDonneesSection(etat: IntArray) {

        // Pads with zeros or truncates to exactly 16 entries. The entries are expected to be 0 or
        // 1 so the joined strings parse in base 2.
        val etat16 = when {
            etat.size < 16 -> etat + IntArray(16 - etat.size) { 0 }
            else -> etat.copyOf(16)
        }

        // 0-7 puis 8-15
        val bits0to7 = etat16.sliceArray(0..7)
        val bits8to15 = etat16.sliceArray(8..15)

        // Inverser l’ordre → last → first
        val str1 = bits0to7.reversedArray().joinToString("")
        // Reversing the entries makes section 0 the least significant bit. For example, sections 0
        // and 1 on gives "00000011", which is 3.
        val str2 = bits8to15.reversedArray().joinToString("")
        setSection = intArrayOf(0, str1.toInt(2), str2.toInt(2), 0)
    }

    fun startModeAuto() {
        // Sends the two-byte frame [2,1] and then starts resending setSection periodically.
        CanPlugin.envoiDonnees(2, 0x18efffc0, intArrayOf(2,1))
        startEnvoiPeriodic()
    }
    fun startModeManuel() {

        CanPlugin.envoiDonnees(2, 0x18efffc0, intArrayOf(2,0))
        // Sends the frame [2,0] and stops the periodic resend.
        stopEnvoiPeriodic()
    }

    private fun parseTrame(trame: String) {
        // Expects frames of the form "$id,dlc,data", where the data bytes are hex values separated
        // by spaces.
        val regex = """\$(\w+),(\d+),(.+)""".toRegex()
        val match = regex.find(trame) ?: return

        val (canIdHex, dlcStr, dataStr) = match.destructured
        val dlc = dlcStr.toIntOrNull() ?: return
        val data = dataStr.trim().split(" ")

        when (canIdHex) {
            // Position Section
            "18efc0b4" ->{
                when(dlc){
                    7 -> {
                        val octet1 = data.getOrNull(1) ?: return
                        val octet2 = data.getOrNull(2) ?: return

                        try {
                            // The second and third data bytes are turned into bits with the low
                            // bit first. For example, "05" becomes "00000101" reversed, which is
                            // "10100000", so sections 0 and 2 are on.
                            val oct1Bin = octet1.toInt(16).toString(2).padStart(8, '0').reversed()
                            val oct2Bin = octet2.toInt(16).toString(2).padStart(8, '0').reversed()
                            val etatSectionStr = oct1Bin + oct2Bin
                            etatSection = etatSectionStr.map { it.digitToInt() }.toIntArray()
                        } catch (e: Throwable) {
                            Log.d("KuhnQuantronE", "Erreur conversion: ${e.message}", e)
                        }
                    }
                }
            }
        }
    }
    //  Notification UNIQUEMENT si :
    //   - le 1er envoi après init() (forceNotifyOnce)
    //   - l’état VRAIMENT a changé depuis le dernier envoi
    private fun startNotifyCoroutine() {
        // Returns when the loop is already running, so only one notify loop exists at a time.
        if (notifyJob?.isActive == true) return

        notifyJob = scope.launch {
            while (isActive) {
                val etatSectionChange = !etatSection.contentEquals(previousEtatSection)

                if (forceNotifyOnce || etatSectionChange) {
                    // Envoi au bus Kotlin (observers)
                    SectionBus.notify(1, etatSection)

                    // A copy is stored so that the saved value stays a separate snapshot from the
                    // live array.
                    previousEtatSection = etatSection.copyOf()
                    forceNotifyOnce = false
                }

                delay(50L)
            }
        }
    }

    private fun startEnvoiPeriodic() {
        if (envoiJob?.isActive == true) return

        envoiJob = scope.launch {
            var prev = IntArray(4)
            var lastSend = 0L
            var first = true
            try {
                while (isActive) {
                    // Takes a copy so that the comparison and the sent frame use the same
                    // snapshot, even if envoiDonneesSection replaces setSection meanwhile.
                    val current = setSection.copyOf()
                    val changed = !current.contentEquals(prev)
                    val now = SystemClock.elapsedRealtime()

                    // Sends on the first pass, on any change, or as a keep-alive. For example, if
                    // nothing changes after a send at 1000 ms, the next send happens at the first
                    // 20 ms tick at or after 1250 ms.
                    if (first || changed || now - lastSend >= 250L) {
                        CanPlugin.envoiDonnees(4, 0x18efffc0, current)
                        lastSend = now
                        prev = current
                        first = false
                    }

                    delay(20L)
                }
            } catch (e: CancellationException) {
                // arrêt normal de l'envoi
            } catch (e: Throwable) {
                // Any other failure ends the loop after logging it. Because the job is then
                // inactive, the next startModeAuto launches a new one.
                Log.d("EnvoiPeriodic", "Erreur envoi périodique", e)
            }
        }
    }

    private fun stopEnvoiPeriodic() {
        envoiJob?.cancel()
        envoiJob = null
    }
}
