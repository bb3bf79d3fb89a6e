/*
 * Drives a 16-section Radion controller over CAN, with all work on one single-threaded coroutine
 * scope. Frames from CanPlugin are parsed into etatSection, and a 50 ms polling loop publishes it
 * to SectionBus whenever it changes or a publication is forced. In the other direction,
 * envoiDonneesSection packs requested states into setSection, and a 20 ms loop sends it, or all
 * zeros in manual mode, on the command ID. deconnexionRadion cancels both loops and resets the
 * state to zeros.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.radion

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

object Radion {
    /**
     * Latest section states from the CAN, one 0 or 1 per section; parseTrame replaces the whole
     * array rather than writing into it.
     */
    internal var etatSection = IntArray(16)
    /**
     * Copy of the states last published, the baseline the notify loop compares against.
     */
    private var previousEtatSection = etatSection.copyOf()
    /**
     * Forces one publication even when nothing changed; set by initRadion so observers get the
     * initial state, cleared after each publication.
     */
    internal var forceNotifyOnce = false
    private var notifyJob: Job? = null

    /** Commande des sections envoyée sur le CAN : [0][sections 1-8][sections 9-16][0] */
    internal var setSection = intArrayOf(0, 0, 0, 0)

    private var envoiJob: Job? = null

    /** true = commande automatique (setSection envoyé), false = manuel (tout à 0) */
    private var modeAutomatique = false

    /**
     * Makes initRadion and deconnexionRadion do nothing when called twice in a row.
     */
    private var started = false
    /**
     * Kept so the same lambda can be removed from CanPlugin later; it hands each frame to the
     * scope so parsing runs on its single thread.
     */
    private var canListener: ((String) -> Unit)? = null
    // One thread: frames are parsed in arrival order, never while the state is compared.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    fun initRadion() {
        if (started) return
        started = true
        if (canListener == null) {
            canListener = { trame -> scope.launch { parseTrame(trame) } }
            CanPlugin.addCanListener(canListener!!)
        }
        forceNotifyOnce = true
        startNotifyCoroutine()
        startEnvoiPeriodic()
        // Ends in manual mode: sends the manual mode frame and clears modeAutomatique, which a
        // previous session may have left set, so only zeros go out until startModeAuto.
        startModeManuel()
        Log.d("Radion", "Radion initialisé (abonné CAN).")
    }

    fun deconnexionRadion() {
        if (!started) return
        started = false
        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null
        notifyJob?.cancel()
        notifyJob = null
        envoiJob?.cancel()
        envoiJob = null

        // Back to all zeros so a later initRadion starts from a clean baseline; modeAutomatique is
        // reset by initRadion instead.
        etatSection = IntArray(16)
        previousEtatSection = etatSection.copyOf()
        forceNotifyOnce = false
        setSection = intArrayOf(0, 0, 0, 0)
        Log.d("Radion", "Radion déconnecté (désabonné CAN).")
    }

    fun envoiDonneesSection(etat: IntArray) {
        // Shorter input is padded with zeros and longer input is cut to 16 entries.
        val normalized = when {
            etat.size < 16 -> etat + IntArray(16 - etat.size)
            else -> etat.copyOf(16)
        }
        // Each half is reversed before binary parsing, so its first entry becomes the lowest bit:
        // sections 1, 2 and 16 on give low 3 and high 128. Any entry other than 0 or 1 makes
        // toInt(2) throw NumberFormatException before setSection changes.
        val low  = normalized.sliceArray(0 until 8).reversedArray().joinToString("").toInt(2)
        val high = normalized.sliceArray(8 until 16).reversedArray().joinToString("").toInt(2)
        setSection = intArrayOf(0, low, high, 0)
    }

    /**
     * Both mode calls send a two-byte frame on the command ID, second byte 1 for auto and 0 for
     * manual, and set the flag that picks the periodic payload.
     */
    fun startModeAuto()  { CanPlugin.envoiDonnees(2, 0x18EFFFC0, intArrayOf(0x02, 0x01)); modeAutomatique = true }
    fun startModeManuel(){ CanPlugin.envoiDonnees(2, 0x18EFFFC0, intArrayOf(0x02, 0x00)); modeAutomatique = false }

    internal fun parseTrame(trame: String) {
        // Expects text like $id,dlc,bytes with space-separated hex bytes; anything that does not
        // match is ignored.
        val regex = Regex("""\$(\w+),(\d+),(.+)""")
        val match = regex.find(trame) ?: return
        val (id, dlc, donnees) = match.destructured
        val longueur = dlc.toIntOrNull() ?: return
        if (id != "18efc0b4") return

        val data = donnees.trim().split(" ")
        val etatOffset = 1
        // Only 7-byte frames from ID 18efc0b4 whose bytes 5 and 6 read "80" and "ff" carry section
        // states; these are exact string comparisons, so uppercase hex is dropped.
        if (longueur != 7 || data.getOrNull(5) != "80" || data.getOrNull(6) != "ff") return
        val b0 = data.getOrNull(etatOffset) ?: return
        val b1 = data.getOrNull(etatOffset + 1) ?: return

        runCatching {
            // Bits are reversed so bit 0 of each byte maps to the first section of its group: byte
            // "05" becomes 10100000, sections 1 and 3 on. Invalid hex is caught and logged and
            // leaves etatSection as it was.
            val bin = b0.toInt(16).toString(2).padStart(8, '0').reversed()
            val bin2 = b1.toInt(16).toString(2).padStart(8, '0').reversed()
            val full = bin + bin2
            etatSection = full.map { it - '0' }.toIntArray()
        }.onFailure { Log.d("Radion", "Erreur conversion: ${it.message}", it) }
    }

    private fun startNotifyCoroutine() {
        // Prevents a second loop when initRadion runs again while this job is still active.
        if (notifyJob?.isActive == true) return
        notifyJob = scope.launch {
            while (isActive) {
                val toujoursEgal = etatSection.contentEquals(previousEtatSection)
                if (forceNotifyOnce || !toujoursEgal) {
                    // Published with general 1 at most once every 50 ms; the baseline is stored as
                    // a copy so it stays independent of the array handed to observers.
                    SectionBus.notify(1, etatSection)
                    previousEtatSection = etatSection.copyOf()
                    forceNotifyOnce = false
                }
                delay(50L)
            }
        }
    }

    /**
     * Boucle d'envoi CAN :
     * - 20 ms de “tick”
     * - renvoi si le payload change
     * - renvoi “keepalive” toutes les 250 ms même si identique
     * - payload : [0][sections 1-8][sections 9-16][0]
     * - arrêt de la boucle à l'annulation ou sur erreur
     */
    private fun startEnvoiPeriodic() {
        if (envoiJob?.isActive == true) return
        val PGN  = 0x18EFFFC0
        val TICK_MS = 20L
        val KEEPALIVE_MS = 250L

        envoiJob = scope.launch {
            // lastSent starts as zeros, so first is what forces the opening frame when the payload
            // is also all zeros.
            var lastSent = IntArray(4)
            var lastSentTs = 0L
            var first = true

            try {
                while (isActive) {
                    val payload = when {
                        // Manuel : tout 0
                        !modeAutomatique -> intArrayOf(0, 0, 0, 0)
                        // Auto : commande calculée par envoiDonneesSection
                        else -> setSection.copyOf()
                    }

                    val now = SystemClock.elapsedRealtime()
                    val changed = !payload.contentEquals(lastSent)
                    // Example: a command sent at 1000 ms and unchanged since goes out again on the
                    // first tick at or after 1250 ms.
                    val keepalive = (now - lastSentTs) >= KEEPALIVE_MS

                    // Emission si 1er envoi OU changement OU keepalive
                    if (first || changed || keepalive) {
                        CanPlugin.envoiDonnees(4, PGN, payload)
                        lastSent = payload
                        lastSentTs = now
                        first = false
                    }
                    delay(TICK_MS)
                }
            } catch (ce: CancellationException) {
                // Annulation : fin normale de la boucle
            } catch (t: Throwable) {
                Log.d("EnvoiPeriodic Radion", "Erreur envoi périodique", t)
            }
        }
    }
}
