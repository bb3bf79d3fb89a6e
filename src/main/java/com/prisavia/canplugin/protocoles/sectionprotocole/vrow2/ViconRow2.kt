/*
 * Talks to one CAN device. Frames arrive as text from CanPlugin and are parsed into a general
 * value and a 16-entry section state, and a notification loop pushes any change of that pair to
 * SectionBus every 50 ms. Outgoing, setSections turns the requested sections into a 4-byte
 * command. The auto-mode loop sends that command whenever it changes and every 250 ms otherwise,
 * next to a periodic 2-byte frame, while manual mode cancels that loop and sends one 2-byte frame.
 * init must run before frames are parsed or notifications flow, and deconnexion undoes it and
 * resets the state.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole.vrow2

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

object ViconRow2 {
    private const val TAG = "ViconRow2"
    /**
     * Frame IDs are compared as lowercase hex text, exactly as parseTrame captures them, so an
     * upper-case ID in a frame never matches.
     */
    private const val ID_RX_GENERAL_6B = "18ef8182"
    private const val ID_RX_GENERAL_8B = "18efff82"
    private const val ID_TX_CMD = 0x18EFFFC0  // 418381760

    // One thread: frames are parsed in arrival order, never while the state is compared.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private var canListener: ((String) -> Unit)? = null

    // État interne
    internal var general: Int = -66
    /**
     * Each entry is 0 or 1; parseTrame replaces the whole array rather than writing into it.
     */
    internal var etatSection: IntArray = IntArray(16)
    /**
     * Only index 1 carries data, the section mask built by setSections.
     */
    internal var setSectionCmd = intArrayOf(0x00, 0x00, 0x00, 0x00)

    private var notifyJob: Job? = null
    private var started = false

    private var autoSendJob: Job? = null
    /**
     * 8-byte status frames become section states only while this is true; startModeManuel sets it
     * and startModeAuto clears it.
     */
    private var isManuelMode = false

    // Mémorisations pour la boucle de notification
    private var previousGeneral: Int = general
    private var previousEtat: IntArray = etatSection.copyOf()

    // Force la première émission après init
    internal var forceNotifyOnce = false

    // =========================================================================
    fun init() {
        // Repeated calls do nothing until deconnexion clears the flag.
        if (started) return
        started = true

        // ABONNEMENT CAN
        if (canListener == null) {
            // Each frame is parsed in its own coroutine on the scope's single thread, in arrival
            // order.
            canListener = { trame -> scope.launch { parseTrame(trame) } }
            CanPlugin.addCanListener(canListener!!)
        }

        // <<< ASSUREZ l'émission immédiate même si pas de nouvelle trame >>>
        forceNotifyOnce = true

        // The loop's first tick emits the current state even if unchanged, because forceNotifyOnce
        // was just set.
        startNotifyLoop()
        Log.d(TAG, "Initialisé (abonné CAN).")
    }

    fun deconnexion() {
        if (!started) return
        started = false

        // Désabonne CAN
        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null

        stopAuto()
        stopNotifyLoop()
        general = -66
        etatSection = IntArray(16)
        setSectionCmd = intArrayOf(0x00, 0x00, 0x00, 0x00)
        // Snapshots are reset with the state, so after a later init the loop compares against the
        // defaults.
        previousGeneral = general
        previousEtat = etatSection.copyOf()
        forceNotifyOnce = false
        Log.d(TAG, "Déconnecté (désabonné CAN).")
    }

    // === ENVOI
    fun setSections(sections16: IntArray) {
        // Shorter input is padded with zeros to 16 and longer input is cut to 16; an empty array
        // gives all zeros.
        val safe = if (sections16.size < 16) sections16 + IntArray(16 - sections16.size) else sections16.copyOf(16)
        var mask = 0
        // Only the first eight entries count, bit i for entry i: [1,0,1,0,...] gives mask 0b101 =
        // 5 and the command [0x00, 0x05, 0x00, 0x00].
        for (i in 0 until 8) if (safe[i] != 0) mask = mask or (1 shl i)
        setSectionCmd = intArrayOf(0x00, mask and 0xFF, 0x00, 0x00)
    }

    fun startModeAuto() {
        // A loop that is already running is kept, so repeated calls never start a second sender.
        if (autoSendJob?.isActive == true) return
        isManuelMode = false

        autoSendJob = scope.launch(Dispatchers.Default) {
            var nextManualOutAt = SystemClock.elapsedRealtime()
            var nextSetSectionAt = SystemClock.elapsedRealtime()
            var lastSetSection: IntArray? = null
            val periodManual = 250L
            val periodSetSection = 250L

            try {
                while (isActive) {
                    val now = SystemClock.elapsedRealtime()

                    //  STOP
                    if (now >= nextManualOutAt) {
                        CanPlugin.envoiDonnees(2,ID_TX_CMD, intArrayOf(0x02, 0x01))
                        // Advancing from the previous deadline rather than from now keeps a fixed
                        // 250 ms grid, and after a stall the frame goes out on each 10 ms tick
                        // until the deadline catches up.
                        nextManualOutAt += periodManual
                    }

                    // PERMISSION(avec anti-doublon)
                    val currentSetSection = setSectionCmd.copyOf()
                    // The command is read once into a copy, so the comparison and the send use the
                    // same bytes even if setSections replaces it in the meantime.
                    val changed = (lastSetSection == null || !currentSetSection.contentEquals(lastSetSection))

                    if (changed) {
                        CanPlugin.envoiDonnees(4,ID_TX_CMD, currentSetSection)
                        lastSetSection = currentSetSection
                        // A changed command goes out at once and restarts its 250 ms repeat timer
                        // from now.
                        nextSetSectionAt = now + periodSetSection
                    } else if (now >= nextSetSectionAt) {
                        CanPlugin.envoiDonnees(4,ID_TX_CMD, currentSetSection)
                        nextSetSectionAt += periodSetSection
                    }
                    delay(10)
                }
            } catch (e: CancellationException) {
            } catch (ex: Throwable) {
                Log.d(TAG, "Erreur envoi AUTO", ex)
            }
        }
        Log.d(TAG, "Mode AUTO démarré")
    }

    fun stopAuto() {
        autoSendJob?.cancel()
        autoSendJob = null
    }

    fun startModeManuel() {
        // The auto sender is cancelled first, so its periodic frames stop before the single
        // manual-mode frame goes out.
        stopAuto()
        isManuelMode = true
        CanPlugin.envoiDonnees(2,ID_TX_CMD, intArrayOf(0x02, 0x00))
        Log.d(TAG, "Mode MANUEL démarré")
    }

    // =========================================================================
    // RX Parser : etatSection doit obtenir 1 ou 0
    internal fun parseTrame(trame: String) {
        // For "$18ef8182,6,00 00 00 00 00 01", idStr is 18ef8182, dlc is 6 and the sixth byte 01
        // sets general to 1.
        val rx = Regex("""\$(\w+),(\d+),(.+)""") // Format attendu : $<ID_HEX>,<DLC>,<payload "aa bb cc dd ...">
        val m = rx.find(trame) ?: return
        val (idStr, dlcStr, dataStr) = m.destructured
        val dlc = dlcStr.toIntOrNull() ?: return
        val bytesH = dataStr.trim().split(" ")

        when (idStr) {
            ID_RX_GENERAL_6B -> {
                if (dlc == 6){
                    // Any byte other than 01 or 00 keeps the previous value.
                    general = when(bytesH[5]){
                        "01" -> 1
                        "00" -> 0
                        else -> general
                    }
                }

            }
            ID_RX_GENERAL_8B -> {
                if (dlc == 8 && bytesH[0] == "8c" && isManuelMode){
                    val D1 = bytesH[1]
                    try {
                        // A fresh zeroed array means only entries 0 and 1 can become 1, and any D1
                        // other than 2a or 2f leaves all sixteen at 0.
                        val arr = IntArray(16)
                        when (D1) { "23" -> { arr[0]=0; arr[1]=0 }
                            "2a","2f" -> { arr[0]=1; arr[1]=1 } }
                        etatSection = arr
                        println(etatSection.joinToString(" "))

                    } catch (ex: Throwable) {
                        Log.d(TAG, "Erreur conversion D1 -> sections: ${ex.message}", ex)
                    }
                }

            }
            else -> Unit
        }
    }

    // =========================================================================
    // NotifyLoop SectionBus
    private fun startNotifyLoop() {
        if (notifyJob?.isActive == true) return
        notifyJob = scope.launch {
            try {
                while (isActive) {
                    // The live values are polled against the last emitted snapshot, so a change
                    // that reverts within one 50 ms interval is never emitted.
                    val changed = !(general == previousGeneral && etatSection.contentEquals(previousEtat))

                    // <<< force l'émission au tout premier tick >>>
                    if (forceNotifyOnce || changed) {
                        // Observers receive the live etatSection reference, while the stored
                        // snapshot is a copy.
                        SectionBus.notify(general, etatSection)
                        previousGeneral = general
                        previousEtat = etatSection.copyOf()
                        forceNotifyOnce = false
                    }

                    delay(50)
                }
            } catch (e: CancellationException) {
            } catch (ex: Throwable) {
                Log.d(TAG, "Erreur notify", ex)
            }
        }
    }

    private fun stopNotifyLoop() {
        notifyJob?.cancel()
        notifyJob = null
    }
}
