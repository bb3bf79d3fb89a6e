/*
 * Links CAN text frames to section listeners in both directions. Incoming messages reach the
 * registered listener and are parsed on a single-threaded dispatcher into a 16-entry section state
 * and a general flag. A 50 ms polling loop on that same dispatcher pushes both to CallbackManager
 * whenever they differ from the last notified snapshot. On the sending side, envoiDonneesSection
 * packs a section array into a four-value payload, and a separate 250 ms loop transmits it while
 * auto mode is on. initSdmPlugin registers the listener and starts polling, and
 * deconnexionSdmInnovGps undoes both and also stops the sending loop.
 */
package com.prisavia.canplugin.sectionprotocole

import android.util.Log
import com.android.canbus.CanBusHelper
import com.prisavia.canplugin.CallbackManager
import com.prisavia.canplugin.CanPlugin
import com.prisavia.canplugin.interfaces.CanGeneralCallback
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SdmInnovGps {

    /**
     * Starts equal to previousGeneral, so this initial value alone triggers no notification; it
     * only becomes 0 or 1 when a matching dlc-2 frame arrives.
     */
    private var general: Int = -66
    /**
     * Replaced as a whole by each parsed 16-bit frame; the first such frame differs in size from
     * this two-entry start and is therefore always notified.
     */
    private var etatSection: IntArray = intArrayOf(0, 0)
    /**
     * Payload of the periodic send: [0, low byte, high byte, 0], rebuilt by envoiDonneesSection.
     */
    private var setSectionSdmInnovGps: IntArray = intArrayOf(0, 0, 0, 0)
    private var previousGeneral: Int = -66
    private var previousEtatSection: IntArray = etatSection.clone()

    /**
     * Non-null only between start and stop; the start methods check isActive so that a second loop
     * is never launched beside a running one.
     */
    private var notifyJob: Job? = null
    private var sdmInnovGpsJob: Job? = null

    // Même instance pour l'enregistrement et le désenregistrement
    private val ecouteurCan = canGeneralCallback()
    // One thread for parsing and notifying: frames in arrival order, never mid-comparison
    private val ordre = Dispatchers.Default.limitedParallelism(1)

    fun initSdmPlugin() {
        CallbackManager.registerCanListener(ecouteurCan)
        startNotifyCoroutine()  // Démarre la coroutine pour la notification
    }

    fun deconnexionSdmInnovGps() {
        CallbackManager.unregisterCanListener(ecouteurCan)
        stopNotifyCoroutine()  // Arrête la coroutine de notification
    }

    /**
     * Elements must be 0 or 1, since any other digit makes toInt(2) throw NumberFormatException.
     * Shorter arrays are zero-padded to 16, and each half is reversed so that its first element
     * becomes the least significant bit. Example: etat = [1,0,1] pads to 16, the first half
     * reverses to 00000101 and gives 5, the second half gives 0, so the payload is [0, 5, 0, 0].
     */
    fun envoiDonneesSection(etat: IntArray) {
        var etatComplet = etat

        if (etatComplet.size < 16) {
            etatComplet += IntArray(16 - etatComplet.size) { 0 }
        }

        setSectionSdmInnovGps = intArrayOf(
            0,
            etatComplet.copyOfRange(0, etatComplet.size / 2).reversedArray()
                .joinToString("") { it.toString() }.toInt(2),
            etatComplet.copyOfRange(etatComplet.size / 2, etatComplet.size).reversedArray()
                .joinToString("") { it.toString() }.toInt(2),
            0
        )
    }

    private fun canGeneralCallback(): CanGeneralCallback {
        return object : CanGeneralCallback {
            override fun onLectureCanCallback(message: String) {
                // Each message is parsed in its own coroutine, in arrival order.
                CoroutineScope(ordre).launch {
                    // The coroutine belongs to a fresh scope, so stopping the notify loop does not
                    // cancel parses already queued.
                    lectureEtatSectionTracteur(message)
                }
            }
        }
    }

    fun lectureEtatSectionTracteur(donnees: String) {
        // Expects "$<id>,<dlc>,<bytes>" with space-separated hex bytes, e.g. "$18efc0b4,8,ff 03 80
        // 00 00 00 00 00". find() also matches inside a longer string, and messages with no match
        // are ignored.
        val pattern = """\$(\w+),(\d+),(.+)""".toRegex()
        val matchResult = pattern.find(donnees)
        if (matchResult != null) {
            val (idFrame, dlc, dataFrameFull) = matchResult.destructured
            val dlcInt = dlc.toIntOrNull()
            // Comparisons are case-sensitive, so only lower-case hex is recognised, both for this
            // id and for "ff" below.
            if (idFrame == "18efc0b4") {
                val dataFrameParts = dataFrameFull.split(" ")
                when {
                    // A section frame needs dlc 7 or 8 and an "ff" anywhere among its first dlc
                    // bytes; bytes 1 and 2 then carry the 16 section bits.
                    dlcInt == 7 && dataFrameParts.take(7).contains("ff") -> {
                        val byte1 = dataFrameParts[1]
                        val byte2 = dataFrameParts[2]
                        try {
                            // Reversing puts bit 0 first, so index i is bit i of byte 1 and index
                            // 8+i is bit i of byte 2. Example: "03" and "80" give 11000000 +
                            // 00000001, so entries 0, 1 and 15 are 1.
                            val byte1Binaire = byte1.toInt(16).toString(2).padStart(8, '0').reversed()
                            val byte2Binaire = byte2.toInt(16).toString(2).padStart(8, '0').reversed()
                            val etatFull = byte1Binaire + byte2Binaire
                            etatSection = etatFull.map { it.toString().toInt() }.toIntArray()
                        } catch (e: NumberFormatException) {
                            // Reached on non-hex byte text; etatSection keeps its previous array,
                            // so no notification follows.
                            println("Erreur lors de la conversion des données CAN : ${e.message}")

                        }
                    }
                    // Same decoding as the dlc-7 case; only the number of bytes searched for "ff"
                    // differs.
                    dlcInt == 8 && dataFrameParts.take(8).contains("ff") -> {
                        val byte1 = dataFrameParts[1]
                        val byte2 = dataFrameParts[2]
                        try {

                            val byte1Binaire = byte1.toInt(16).toString(2).padStart(8, '0').reversed()
                            val byte2Binaire = byte2.toInt(16).toString(2).padStart(8, '0').reversed()
                            val etatFull = byte1Binaire + byte2Binaire
                            etatSection = etatFull.map { it.toString().toInt() }.toIntArray()
                        } catch (e: NumberFormatException) {
                            println("Erreur lors de la conversion des données CAN : ${e.message}")
                        }
                    }
                }
                when {
                    // A general frame has dlc 2 and first byte "02"; byte 1 "02" gives 1, "00"
                    // gives 0, and anything else leaves general unchanged.
                    dlcInt == 2 && dataFrameParts.take(1).contains("02") -> {
                        val newGeneral = when (dataFrameParts[1]) {
                            "02" -> 1
                            "00" -> 0
                            else -> general
                        }

                        if (newGeneral != general) {
                            general = newGeneral
                        }
                    }
                }
            }
        }
    }

    private fun startNotifyCoroutine() {
        // Prevents a second polling loop when initSdmPlugin is called twice.
        if (notifyJob?.isActive == true) {
            Log.i("NotifyCoroutine", "La coroutine de notification est déjà en cours d'exécution !")
            return
        }

        Log.i("NotifyCoroutine", "Démarrage de la coroutine de notification !")
        // Runs on ordre, so a check never overlaps a frame parse; delay(50) suspends and lets
        // queued parses run between checks. A change that reverts within one interval may never be
        // notified.
        notifyJob = CoroutineScope(ordre).launch {
            try {
                while (true) {
                    if (general != previousGeneral || !etatSection.contentEquals(previousEtatSection)) {
                        // Notifier via le CallbackManager si une modification a été détectée
                        CallbackManager.notifySectionListeners(general, etatSection)

                        // Mettre à jour les dernières valeurs notifiées
                        previousGeneral = general
                        previousEtatSection = etatSection.clone()
                    }

                    delay(50)  // Vérification périodique
                }
            } catch (e: CancellationException) {
                // Cancelling the job throws at delay(), which ends the loop with this log line.
                Log.i("NotifyCoroutine", "La coroutine de notification a été annulée")
            }
        }
    }

    private fun stopNotifyCoroutine() {
        // Also stops the sending loop, so disconnecting ends both periodic loops this class
        // starts.
        stopSdmInnovGpsCoroutine()
        notifyJob?.cancel()
        notifyJob = null
        Log.i("NotifyCoroutine", "Arrêt de la coroutine de notification !")
    }

    private fun startSdmInnovGpsCoroutine() {
        if (sdmInnovGpsJob?.isActive == true) {
            Log.i(
                "SdmInnovGpsCoroutine",
                "La coroutine SdmInnovGps est déjà en cours d'exécution !"
            )
            return
        }

        Log.i("SdmInnovGpsCoroutine", "Démarrage de la coroutine SdmInnovGps !")
        // Uses Dispatchers.Default rather than ordre, so sending runs alongside parsing and reads
        // whichever payload array envoiDonneesSection last assigned.
        sdmInnovGpsJob = CoroutineScope(Dispatchers.Default).launch {
            try {
                while (true) {
                    if (setSectionSdmInnovGps.isNotEmpty()) {
                        // A new CanBusHelper is created for each frame; the id 0x18EFFFC0 is the
                        // same one the mode switches below use.
                        CanBusHelper().sendFrame(0, 1, 0, 4, 0x18EFFFC0, setSectionSdmInnovGps)
                    } else {
                        println("tableau envoi vide !")
                    }

                    // Pause avant la prochaine itération
                    delay(250)
                }
            } catch (e: CancellationException) {
                Log.i("SdmInnovGpsCoroutine", "La coroutine SdmInnovGps a été annulée")
            }
        }
    }

    private fun stopSdmInnovGpsCoroutine() {
        sdmInnovGpsJob?.cancel()
        sdmInnovGpsJob = null
        Log.i("SdmInnovGpsCoroutine", "Arrêt de la coroutine SdmInnovGps !")
    }

    fun startModeAutoSdmInnovGpsThread() {
        // Sends the mode frame [0x02, 0x01], then starts the 250 ms payload loop; a repeat call
        // re-sends only the mode frame, because the start guard ignores a running loop.
        CanPlugin.envoiDonnees(2, 0x18EFFFC0, intArrayOf(0x02, 0x01))
        startSdmInnovGpsCoroutine()
    }

    fun startModeManuelSdmInnovGpsThread() {
        // Sends [0x02, 0x00] and stops the payload loop; setSectionSdmInnovGps is kept, so the
        // next auto start resumes with it.
        CanPlugin.envoiDonnees(2, 0x18EFFFC0, intArrayOf(0x02, 0x00))
        stopSdmInnovGpsCoroutine()
    }
}
