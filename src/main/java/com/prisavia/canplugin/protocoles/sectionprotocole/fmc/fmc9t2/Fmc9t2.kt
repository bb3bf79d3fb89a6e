package com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc9t2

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

object Fmc9t2 {
    // CAN IDs + commande envoyée pour FMC9T2
    private val ID_LECTURE_GN = "18efff80" // id de lecture de l'état bouton général

    // IDs de lecture des sections
    private val ID_LECTURE_SECTIONS = setOf(
        "18ef8185",
        "18ef8283",
        "18ef8183",
        "18ef8182",
        "18ef8184"
    )

    private const val ID_CMD = 0x18EFFFC0     // id de commande à envoyer

    // CoroutineScope pour ce module (Default pour calculs / envoi CAN)
    // One thread: frames are parsed in arrival order, never while the state is compared.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    // State
    private var started = false
    private var canListener: ((String) -> Unit)? = null

    // Jobs coroutine
    private var autoJob: Job? = null
    private var notifyJob: Job? = null

    // États internes
    internal var general = -66 // 1 = ON, 0 = OFF
    internal var etatSection = IntArray(16)
    internal var setSection = intArrayOf(0, 0, 0, 0) // commande envoyée en mode AUTO

    // Notification state (to avoid spamming SectionBus every tick)
    internal var previousGeneral = -66
    internal var previousEtat = etatSection.clone()

    // Pour forcer l'envoi initial après connexion
    internal var forceNotifyOnce = false

    // --- Public API ---
    fun initFmc9t2() {
        // Repeated init calls do nothing until deconnexionFmc9t2 clears started.
        if (started) return
        started = true

        // Abonnement CAN
        if (canListener == null) {
            // Each CAN message is parsed in its own coroutine on the module scope rather than
            // inside the listener call.
            canListener = { message -> scope.launch { parseTrameFmc9T2(message) } }
            CanPlugin.addCanListener(canListener!!)
        }

        // Forcer le premier envoi notification
        forceNotifyOnce = true
        startNotifyCoroutine()

        Log.d("Fmc9T2", "Initialisé (abonné CAN).")
    }

    fun deconnexionFmc9t2() {
        if (!started) return
        started = false

        // Se désabonner
        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null

        // Arrêter coroutines AUTO et NOTIFY
        stopAutoCoroutine()
        stopNotifyCoroutine()

        // Reset états
        general = -66
        // Resetting here lets the next init start from the same state as a fresh object, followed
        // by a forced first notification.
        etatSection = IntArray(16)
        setSection = intArrayOf(0, 0, 0, 0)
        previousGeneral = -66
        previousEtat = etatSection.clone()
        forceNotifyOnce = false

        Log.d("Fmc9T2", "Déconnecté (désabonné CAN).")
    }

    fun envoiDonneesSection(etat: IntArray) {
        // Padding / truncation to 16 items
        val padded = if (etat.size >= 16) etat.copyOf(16) else etat + IntArray(16 - etat.size)

        // Sections 0..7 -> bitsb4, sections 8..15 -> bitsb5
        var bitsb4 = 0
        var bitsb5 = 0
        for (i in 0 until 8) {
            if ((padded.getOrElse(i) { 0 }) != 0) bitsb4 = bitsb4 or (1 shl i)
            if ((padded.getOrElse(8 + i) { 0 }) != 0) bitsb5 = bitsb5 or (1 shl i)
        }

        // Only bytes 1 and 2 used; others zero
        setSection = intArrayOf(0, bitsb4, bitsb5, 0)
    }

    fun startModeAuto() {
        // If already running, skip
        if (autoJob?.isActive == true) return

        // Launch a coroutine that sends setSection every 250 ms until cancelled
        autoJob = scope.launch {
            try {
                while (isActive) {
                    // setSection is read again on every tick, so a new envoiDonneesSection call
                    // goes out within 250 ms.
                    CanPlugin.envoiDonnees(4, ID_CMD, setSection)
                    delay(250)
                }
            } catch (e: CancellationException) {
                // normal cancellation
            } catch (t: Throwable) {
                Log.d("Fmc9T2", "Erreur envoi AUTO", t)
            }
        }
    }

    fun startModeManuel() {
        stopAutoCoroutine()
    }

    // --- Internals ---
    internal fun parseTrameFmc9T2(donnees: String) {
        // Frames are text of the form "$<id>,<dlc>,<bytes separated by spaces>". find accepts the
        // pattern anywhere in the string.
        val trameRegex = Regex("""\$(\w+),(\d+),(.+)""")
        val match = trameRegex.find(donnees) ?: return
        val (idStr, dlcStr, valeursStr) = match.destructured
        val dlc = dlcStr.toIntOrNull() ?: return
        // Only frames with DLC 8 and at least 8 byte tokens are decoded. Anything else returns
        // without touching state.
        if (dlc != 8) return

        val valeurs = valeursStr.split(" ")
        if (valeurs.size < 8) return

        // Lowercasing makes ID matching case-insensitive, since the ID constants are written in
        // lowercase.
        val id = idStr.lowercase()

        // Helpers
        fun equalsHex(h: String, ref: String) = (h.length == ref.length) && (h.equals(ref, ignoreCase = true))
        fun hexToInt(h: String) = runCatching { h.toInt(16) }.getOrNull()

        if (id == ID_LECTURE_GN) {
            // Bouton général -> byte0 (marqueur 0x81) et byte6 (état)
            val b0 = valeurs[0]
            val b6 = valeurs[6]
            if (equalsHex(b0, "81")) {
                val valInt = hexToInt(b6) ?: return
                // A byte 6 value of 0 or 1 means ON and 2 or 3 means OFF. Any other value keeps
                // the previous state.
                general = when (valInt) {
                    0, 1 -> 1
                    2, 3 -> 0
                    else -> general
                }
            }
        } else if (id in ID_LECTURE_SECTIONS) {
            // byte0 = marqueur 0x80, byte2 bits 2..7 et byte3 bits 0..2 -> sections 0..8
            val b0 = valeurs[0]
            val b2 = valeurs[2]
            val b3 = valeurs[3]
            if (!equalsHex(b0, "80")) return
            val b2val = hexToInt(b2) ?: return
            val b3val = hexToInt(b3) ?: return

            // Construire un tableau temporaire
            val newEtat = IntArray(16)
            // Example: byte 2 = "0C" and byte 3 = "01" turn on sections 0, 1 and 6. Sections 9 to
            // 15 are always left at 0.
            newEtat[0] = if ((b2val and 0x04) != 0) 1 else 0
            newEtat[1] = if ((b2val and 0x08) != 0) 1 else 0
            newEtat[2] = if ((b2val and 0x10) != 0) 1 else 0
            newEtat[3] = if ((b2val and 0x20) != 0) 1 else 0
            newEtat[4] = if ((b2val and 0x40) != 0) 1 else 0
            newEtat[5] = if ((b2val and 0x80) != 0) 1 else 0
            newEtat[6] = if ((b3val and 0x01) != 0) 1 else 0
            newEtat[7] = if ((b3val and 0x02) != 0) 1 else 0
            newEtat[8] = if ((b3val and 0x04) != 0) 1 else 0

            // Toujours remplacer l'état interne par la trame reçue
            etatSection = newEtat
        }
    }

    // --- Notify coroutine ---
    private fun startNotifyCoroutine() {
        if (notifyJob?.isActive == true) return

        notifyJob = scope.launch {
            try {
                while (isActive) {
                    // Check if any state changed
                    val changedGeneral = general != previousGeneral
                    val changedEtat = !etatSection.contentEquals(previousEtat)

                    if (changedGeneral || changedEtat || forceNotifyOnce) {
                        SectionBus.notify(general, etatSection)

                        // Update previous states
                        previousGeneral = general
                        // Storing a copy keeps the snapshot independent of the array handed to
                        // SectionBus.
                        previousEtat = etatSection.clone()

                        // Reset forced flag
                        forceNotifyOnce = false
                    }

                    delay(50) // Check every 50 ms
                }
            } catch (e: CancellationException) {
                // normal stop
            } catch (t: Throwable) {
                Log.d("Fmc9T2", "Erreur notify", t)
            }
        }
    }

    private fun stopNotifyCoroutine() {
        notifyJob?.cancel()
        notifyJob = null
    }

    // --- Stops ---
    private fun stopAutoCoroutine() {
        autoJob?.cancel()
        autoJob = null
    }

}
