/*
 * Connects a CAN section controller to the app. A listener registered with CanPlugin hands each
 * text frame to a single-threaded coroutine scope, where parseTrameArtec updates the 16 section
 * states and the general flag. One loop compares that state with a saved copy every 50 ms and
 * pushes changes to SectionBus. A second loop sends the auto/manual mode every second, and in auto
 * mode a third loop sends the section command that envoiDonneesSection builds. deconnexionArtec
 * removes the listener, cancels all three loops and resets the state.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.artec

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

object Artec {

    private const val ID_MESSAGE_AUTO_MANUEL = 0x18EFFFC0

    private const val ID_MESSAGE_SECTION = 0x18EFFFC0   // Set Section

    // --- Store
    internal var general: Int = -66
    /**
     * One 0/1 entry per section. parseTrameArtec replaces the whole array instead of writing into
     * it.
     */
    internal var etatSection: IntArray = IntArray(16)
    internal var isAuto: Boolean = false

    // --- Notify
    private var previousGeneral: Int = general
    private var previousEtatSection: IntArray = etatSection.copyOf()
    /**
     * Set by initArtec so the first notify pass publishes even when nothing has changed.
     */
    private var forceNotifyOnce: Boolean = false
    /**
     * Four-byte section command payload. Bytes 0 and 3 stay 0, and bytes 1 and 2 come from
     * envoiDonneesSection.
     */
    private var setSection: IntArray = intArrayOf(0, 0, 0, 0)


    // --- Coroutines
    // One thread: frames are parsed in arrival order, never while the state is compared.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private var modeJob: Job? = null
    private var notifyJob: Job? = null
    private var envoiJob: Job? = null

    private var started = false
    /**
     * The lambda is kept so that the same instance can be passed to removeCanListener.
     */
    private var canListener: ((String) -> Unit)? = null

    fun initArtec() {
        // Repeated calls do nothing until deconnexionArtec clears started.
        if (started) return
        started = true
        if (canListener == null) {
            canListener = { trame: String ->
                scope.launch { parseTrameArtec(trame) }
            }
            CanPlugin.addCanListener(canListener!!)
        }

        // Lance toutes les coroutines et gère l'état interne
        forceNotifyOnce = true
        startModeAutoManuel()
        startNotifyCoroutine()
        Log.d("Artec", "Artec initialisé (abonné CAN).")
    }

    fun deconnexionArtec() {
        if (!started) return
        started = false

        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null

        // Annule les coroutines une par une
        notifyJob?.cancel(); notifyJob = null
        envoiJob?.cancel(); envoiJob = null
        modeJob?.cancel(); modeJob = null

        // Réinitialise les variables d’état
        general = -66
        etatSection = IntArray(16)
        previousGeneral = -66
        previousEtatSection = etatSection.copyOf()
        forceNotifyOnce = false
        setSection = intArrayOf(0, 0, 0, 0)
        isAuto = false

        Log.d("Artec", "Artec déconnecté (désabonné CAN).")
    }

    fun envoiDonneesSection(etat: IntArray) {
        // Pads or truncates to exactly 16 entries; for example, a 3-entry input gets 13 zeros
        // appended.
        val etat16: IntArray = when {
            etat.size < 16 -> etat + IntArray(16 - etat.size) { 0 }
            etat.size > 16 -> etat.copyOf(16)
            else -> etat
        }

        // Entry 0 becomes the least significant bit: entries 0 and 7 set give "10000001" after
        // reversal, which is 129. Entries must be 0 or 1, because any other digit makes toInt(2)
        // throw.
        val byte1 = etat16.sliceArray(0..7)
            .reversedArray()
            .joinToString("")
            .toInt(2)

        val byte2 = etat16.sliceArray(8..15)
            .reversedArray()
            .joinToString("")
            .toInt(2)

        setSection = intArrayOf(
            0,
            byte1,
            byte2,
            0
        )
    }

    /**
     * The send loop starts now, and the mode loop reports the new isAuto on its next one-second
     * tick.
     */
    fun startModeAuto() {
        isAuto = true
        startEnvoiPeriodic()
    }

    fun startModeManuel() {
        isAuto = false
        stopEnvoiPeriodic()
    }

    internal fun parseTrameArtec(trame: String) {
        // Expects "$id,length,hex bytes separated by single spaces", for example "$63,6,00 00 00
        // 01 00 00".
        val regex = Regex("\\$(\\w+),(\\d+),(.+)")
        val match = regex.find(trame) ?: return
        val (canID, longData, dataHex) = match.destructured
        val length = longData.toIntOrNull() ?: return
        val dataBytes = dataHex.trim().split(" ")

        // Only data bytes 1 and 2 carry section bits, least significant first, which mirrors
        // envoiDonneesSection: byte 1 "03" becomes "11000000", so sections 0 and 1 are on. Non-hex
        // bytes are caught by runCatching and leave etatSection unchanged.
        if (canID == "18efc0b4" && length == 7 && dataBytes.getOrNull(6) == "ff") {
            val byte0 = dataBytes.getOrNull(1) ?: return
            val byte1 = dataBytes.getOrNull(2) ?: return

            val result = kotlin.runCatching {
                val bits0 = byte0.toInt(16).toString(2).padStart(8, '0').reversed()
                val bits1 = byte1.toInt(16).toString(2).padStart(8, '0').reversed()
                val bits = bits0 + bits1
                etatSection = bits.map { it.digitToInt() }.toIntArray()
            }

            result.onFailure { e ->
                Log.d("Artec", "Erreur conversion: ${e.message}", e)
            }
        }

        if (canID == "63" && length == 6) {
            // Data byte 3 decides the flag: any value other than "00" gives 1.
            val byte2 = dataBytes.getOrNull(3) ?: return
            general = if (byte2 != "00") 1 else 0
        }
    }

    private fun startModeAutoManuel() {
        // Guards against starting a second mode loop.
        if (modeJob?.isActive == true) return
        modeJob = scope.launch {

            try {
                while (isActive) {
                    // Envoi périodique du mode auto/manuel chaque seconde
                    val dataMode = if (isAuto) intArrayOf(0x02, 0x01) else intArrayOf(0x02, 0x00)
                    CanPlugin.envoiDonnees(2, ID_MESSAGE_AUTO_MANUEL, dataMode)
                    delay(1000L)
                }
            } catch (e: CancellationException) {
                // Ne rien rethrow ici, sortie normale du bloc
            } catch (e: Throwable) {
                Log.d("Artec", "Erreur boucle mode", e)
            }
        }
    }

    private fun startNotifyCoroutine() {
        if (notifyJob?.isActive == true) return
        notifyJob = scope.launch {


            while (isActive) {
                // Vérifie les changements et notifie si besoin (1 seule fois si forceNotifyOnce)
                val shouldNotify = listOf(
                    general == previousGeneral,
                    etatSection.contentEquals(previousEtatSection)
                ).any { !it }

                if (shouldNotify || forceNotifyOnce) {
                    SectionBus.notify(general, etatSection)
                    // Copie l’état pour comparaison
                    previousGeneral = general
                    // The copy keeps the comparison baseline independent of the array that was
                    // just published.
                    previousEtatSection = etatSection.copyOf()
                    forceNotifyOnce = false
                }
                delay(50)
            }
        }
    }

    private fun startEnvoiPeriodic() {
        if (envoiJob?.isActive == true) return
        envoiJob = scope.launch {
            val periodMs = 20L
            val changeCooldownMs = 250L

            var lastSent = IntArray(4)
            var lastSendTime = 0L
            var firstTick = true

            try {
                while (isActive) {
                    // The payload is copied so that lastSent never shares the array being sent.
                    val current = setSection.copyOf()
                    val changed = !current.contentEquals(lastSent)
                    val now = android.os.SystemClock.elapsedRealtime()

                    // A send happens on the first tick, at once on a change, and otherwise only
                    // after at least 250 ms, so an unchanged command repeats with the 20 ms ticks
                    // rounding it up.
                    if (firstTick || changed || (now - lastSendTime) >= changeCooldownMs) {
                        CanPlugin.envoiDonnees(4, ID_MESSAGE_SECTION, current)
                        lastSent = current
                        lastSendTime = now
                        firstTick = false
                    }

                    delay(periodMs)
                }
            } catch (e: CancellationException) {
            } catch (e: Throwable) {
                Log.d("Artec EnvoiPeriodic", "Erreur envoi périodique", e)
            }
        }
    }

    /**
     * Only the section command stops; the mode loop keeps announcing the mode.
     */
    private fun stopEnvoiPeriodic() {
        envoiJob?.cancel()
        envoiJob = null
    }

    /**
     * Returns bit idx of bits; for example, bits 0b101 with idx 2 uses mask 4 and gives 1.
     */
    private fun getStateBit(bits: Int, idx: Int): Int {
        val mask = 1 shl idx
        return if ((bits and mask) != 0) 1 else 0
    }

}
