package com.prisavia.canplugin.protocoles.sectionprotocole.sdminnovgps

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
 * Single shared state: one CAN subscription, one notifier and at most one periodic sender for the
 * whole process.
 */
object SdmInnovGps {

    private var canListener: ((String) -> Unit)? = null
    private var envoiJob: Job? = null
    private var notifyJob: Job? = null
    // One thread: frames are parsed in arrival order, never while the state is compared.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    private var started = false

    /**
     * -66 is the value before any general frame arrives. Unknown general codes leave it unchanged,
     * and deconnexionSdm restores it.
     */
    internal var general: Int = -66
    internal var etatSection: IntArray = IntArray(16)

    internal var previousGeneral = general
    internal var previousEtatSection = etatSection.copyOf()
    internal var forceNotifyOnce = false

    // Données de sections envoyées périodiquement
    internal var setSectionSdm: IntArray = intArrayOf(0, 0, 0, 0)

    /**
     * Initialise le SDM : s'abonne aux trames CAN et démarre la publication des diffs.
     */
    fun initSdm() {
        // A second call does nothing until deconnexionSdm clears the flag.
        if (started) return
        started = true

        if (canListener == null) {
            // Each frame is parsed in its own coroutine on Dispatchers.Default, off the listener's
            // thread.
            canListener = { msg -> scope.launch { parseTrameSdm(msg) } }
            CanPlugin.addCanListener(canListener!!)
        }

        // Makes the first tick publish the current state even if it equals the defaults.
        forceNotifyOnce = true
        startNotifyCoroutine()
        Log.d("SdmInnovGps", "SDM initialisé (abonné CAN).")
    }

    /**
     * Déconnecte : désabonne et stoppe toutes les coroutines.
     */
    fun deconnexionSdm() {
        if (!started) return
        started = false

        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null

        notifyJob?.cancel()
        notifyJob = null

        envoiJob?.cancel()
        envoiJob = null

        // Reset to the initial values so the next initSdm starts from the same baseline.
        general = -66
        etatSection = IntArray(16)

        previousGeneral = general
        previousEtatSection = etatSection.copyOf()
        forceNotifyOnce = false

        setSectionSdm = intArrayOf(0, 0, 0, 0)

        Log.d("SdmInnovGps", "SDM déconnecté (désabonné CAN).")
    }

    /**
     * Reçoit l'état des sections (16 valeurs 0/1) et le convertit en format SDM
     */
    fun envoiDonneesSection(etat: IntArray) {
        // S'assure d'avoir bien 16 valeurs
        val padded = if (etat.size < 16) etat + IntArray(16 - etat.size) { 0 } else etat.copyOf(16)

        // Inverse l'ordre des bits de chaque octet
        val byte1 = padded.sliceArray(0..7).reversedArray().joinToString("").toInt(2)
        // Section 0 becomes bit 0 of byte1 and section 8 bit 0 of byte2. For example, sections 0
        // and 2 on give "00000101", i.e. 5. Values must be 0 or 1, otherwise toInt(2) throws.
        val byte2 = padded.sliceArray(8..15).reversedArray().joinToString("").toInt(2)

        // Four data bytes, first and last always 0, read by the periodic loop.
        setSectionSdm = intArrayOf(0, byte1, byte2, 0)
    }


    /**
     * Active le mode automatique (envoi périodique continu).
     */
    fun startModeAuto() {
        // Envoi ponctuel du mode AUTO
        CanPlugin.envoiDonnees(0x02, 0x18EFFFC0, intArrayOf(0x02, 0x01))

        // Démarre l'envoi périodique
        startEnvoiPeriodic()
    }

    /**
     * Active le mode manuel (arrêt de l'envoi périodique).
     */
    fun startModeManuel() {
        // Envoi ponctuel du mode MANUEL
        CanPlugin.envoiDonnees(0x02, 0x18EFFFC0, intArrayOf(0x02, 0x00))

        // Arrête l'envoi périodique
        stopEnvoiPeriodic()
    }




    /**
     * Parse les trames CAN entrantes et met à jour l'état interne.
     */
    internal fun parseTrameSdm(trame: String) {
        // Expects "$id,dlc,b0 b1 ..." with hex bytes separated by single spaces; anything else is
        // ignored.
        val regex = Regex("\\$(\\w+),(\\d+),(.+)")
        val match = regex.find(trame)
        match?.let {
            val (trameId, dlcStr, dataStr) = it.destructured
            // A dlc too large for Int drops the frame.
            val dlc = dlcStr.toIntOrNull() ?: return
            val dataParts = dataStr.trim().split(" ")

            // The id is matched in lowercase only.
            if (trameId == "18efc0b4") {
                // --- Mapping des sections (16 valeurs) ---
                if (dlc == 7 && dataParts.take(7).contains("ff")) {
                    val byte1 = dataParts.getOrNull(1) ?: return
                    val byte2 = dataParts.getOrNull(2) ?: return

                    try {
                        // Mirror of envoiDonneesSection: "05" gives "10100000", so sections 0 and
                        // 2 are on.
                        val bits1 = byte1.toInt(16).toString(2).padStart(8, '0').reversed()
                        val bits2 = byte2.toInt(16).toString(2).padStart(8, '0').reversed()

                        val bits = (bits1 + bits2).map { it.digitToInt() }.toIntArray()

                        // The array is replaced, not mutated, so the notifier's stored copy stays
                        // distinct.
                        etatSection = bits
                    } catch (e: Throwable) {
                        Log.d("SdmInnovGps", "Erreur conversion: ${e.message}", e)
                    }
                }

                // --- Général ---
                if (dlc == 2 && dataParts.firstOrNull() == "02") {
                    val code = dataParts.getOrNull(1)
                    general = when (code) {
                        "02" -> 1
                        "00" -> 0
                        else -> general
                    }
                }
            }
        }
    }

    /** Notifie le SectionBus lorsque l'état change, ou une fois si forceNotifyOnce est actif. */
    private fun startNotifyCoroutine() {
        if (notifyJob?.isActive == true) return
        notifyJob = scope.launch {
            while (isActive) {
                // State is sampled every 50 ms, so a change undone between two ticks is never
                // published.
                val changed = (general != previousGeneral) || (!etatSection.contentEquals(previousEtatSection))
                if (changed || forceNotifyOnce) {
                    SectionBus.notify(general, etatSection)
                    previousGeneral = general
                    previousEtatSection = etatSection.copyOf()
                    forceNotifyOnce = false
                }
                delay(50L)
            }
        }
    }

    /** Démarre la coroutine d'envoi périodique (si déjà active ne fait rien). */
    private fun startEnvoiPeriodic() {
        // Keeps repeated startModeAuto calls from starting a second loop.
        if (envoiJob?.isActive == true) return
        envoiJob = scope.launch {
            var lastData = intArrayOf(0, 0, 0, 0)
            var lastSendUptime = 0L
            val heartbeatMs = 250L
            val tickMs = 20L
            var firstSendPerformed = false

            try {
                while (isActive) {
                    // Snapshot, so the sent and remembered data match even if setSectionSdm is
                    // replaced meanwhile.
                    val dataToSend = setSectionSdm.copyOf()
                    val isSame = dataToSend.contentEquals(lastData)
                    val now = SystemClock.elapsedRealtime()

                    // Sends on the first tick, on any change (seen within one 20 ms tick), and
                    // otherwise every 250 ms as a heartbeat.
                    if (!firstSendPerformed || !isSame || now - lastSendUptime >= heartbeatMs) {
                        CanPlugin.envoiDonnees(4, 0x18EFFFC0, dataToSend)
                        lastData = dataToSend
                        lastSendUptime = now
                        firstSendPerformed = true
                    }
                    delay(tickMs)
                }
            } catch (_: CancellationException) {
                // Annulation normale du job
            } catch (t: Throwable) {
                Log.d("EnvoiPeriodic", "Erreur envoi périodique", t)
            }
        }
    }


    /** Arrête la coroutine d'envoi. */
    private fun stopEnvoiPeriodic() {
        envoiJob?.cancel()
        envoiJob = null
    }
}
