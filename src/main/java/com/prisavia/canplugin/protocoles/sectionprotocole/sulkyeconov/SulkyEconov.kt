package com.prisavia.canplugin.protocoles.sectionprotocole.sulkyeconov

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

object SulkyEconov {

    // One thread: frames are parsed in arrival order, never while the state is compared.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    internal var etatSection16 = IntArray(16)     // 16 sections (0/1)

    internal var previousEtatSection16 = etatSection16.copyOf()

    private var notifyJob: Job? = null             // coroutine (notify) ~20 Hz
    private var envoiJob: Job? = null              // coroutine (envoi) polling ~50 Hz

    private var started = false

    internal var forceNotifyOnce = false

    internal var setSection = intArrayOf(0, 0, 0, 0) // 4 entiers

    private var lastAutoSetSection = intArrayOf(0, 0, 0, 0) // backup auto avant manuel

    private var canListener: ((String) -> Unit)? = null


    fun initSulky() {
        // Repeated calls do nothing until deconnexionSulky has run.
        if (started) return
        started = true

        if (canListener == null) {
            canListener = { trameHex -> scope.launch { parseTrameSulky(trameHex) } }
            CanPlugin.addCanListener(canListener!!)
        }

        // déclenche une notification immédiate à l’init
        forceNotifyOnce = true

        // démarre notify (observers)
        startNotifyCoroutine()


        Log.d("SulkyEconov", "initialisé (2/6 sections).")
    }

    /** Déconnexion : arrêt tout, reset état/sections et déréférencement */
    fun deconnexionSulky() {
        if (!started) return
        started = false

        // détache listener CAN
        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null

        // arrêt coroutines
        notifyJob?.cancel()
        notifyJob = null
        envoiJob?.cancel()
        envoiJob = null

        // reset états
        etatSection16 = IntArray(16)
        previousEtatSection16 = etatSection16.copyOf()
        // lastAutoSetSection is not reset, so startModeAuto after a reconnect sends the last auto
        // setpoint again.
        setSection = intArrayOf(0, 0, 0, 0)
        forceNotifyOnce = false

        Log.d("SulkyEconov", "déconnecté.")
    }

    /**
     * Réception depuis UI/Unity en entiers.
     * - Entrées : 16 valeurs 0/1 (padding/trim).
     * - On NE notifie PAS ici ; le notify reste périodique via SectionBus.
     * - On prépare et stocke le setSection[4] pour l’envoi périodique en mode AUTO.
     */
    fun envoiDonneesSection(etat: IntArray) {
        // Shorter input is padded with zeros and longer input is cut to 16, so both bytes always
        // get 8 values.
        val etat16: IntArray = if (etat.size < 16) {
            etat + IntArray(16 - etat.size) { 0 }
        } else {
            etat.copyOf(16)
        }

        // Construit la trame Sulky (bits inversés par octet), octet0 = 0, octet3 = 0
        val b0 = 0
        // Each byte is built with its bit order reversed, so the first section of each group of 8
        // is the least significant bit. Example: sections 1 and 3 on gives 1,0,1,0,0,0,0,0,
        // reversed to "00000101", which is 5. Values other than 0 and 1 make toInt(2) throw.
        val b1 = etat16.sliceArray(0..7).reversedArray().joinToString("").toInt(2)
        val b2 = etat16.sliceArray(8..15).reversedArray().joinToString("").toInt(2)
        val b3 = 0

        setSection = intArrayOf(b0,b1, b2, b3)
        // This backup lets startModeAuto bring back the setpoint that manual mode set to zero.
        lastAutoSetSection = setSection.copyOf()

        // on NE lance PAS d’envoi ici : l’envoi est géré par startEnvoiPeriodic() (AUTO/MANUEL switch)
    }

    /**
     * Parsing trame RX Sulky.
     * Format attendu : "$ID,LEN,DATA"  (ID=18efc0b0, LEN=7)
     * - On exige "ff" parmi les 7 premiers éléments de DATA
     * - etatSection16 = bits (b1||b2) de DATA à partir de l'index 1
     * - Notify toutes les 50 ms (gérée par startNotifyCoroutine()), on peut forcer une émission immédiate via forceNotifyOnce
     */
    internal fun parseTrameSulky(trame: String) {
        val regex = Regex("""\$(\w+),(\d+),(.+)""")
        val match = regex.find(trame) ?: return
        val (trameId, tailleStr, data) = match.destructured
        val taille = tailleStr.toIntOrNull() ?: return

        if (trameId != "18efc0b0") return // filtre ID

        val parts = data.trim().split(" ")
        if (taille != 7) return
        // A frame is dropped unless the exact lowercase "ff" is among its first 7 data fields.
        if (!parts.take(7).contains("ff")) return

        // Extraction des deux octets d'état (réalisé sans passer par des UByte)

        val b1 = parts.getOrNull(1) ?: return
        val b2 = parts.getOrNull(2) ?: return

        runCatching {
            // Each hex byte is read with its bits reversed, the same as on send. Example: "03"
            // gives "00000011", reversed to "11000000", which turns sections 1 and 2 on. Bad hex
            // throws and leaves the previous state in place.
            val b1Bits = b1.toInt(16).toString(2).padStart(8, '0').reversed()
            val b2Bits = b2.toInt(16).toString(2).padStart(8, '0').reversed()
            val binary = b1Bits + b2Bits
            val newState = binary.map { it.digitToInt() }.toIntArray()

            etatSection16 = newState
        }.onFailure { ex ->
            Log.d("SulkyEconov", "Erreur conversion sections: ${ex.message}", ex)
        }
    }

    /** Mode AUTO : restaure la dernière consigne et planifie l’envoi périodique */
    fun startModeAuto() {
        // reprend la dernière valeur reçue via envoiDonneesSection
        setSection = lastAutoSetSection.copyOf()
        // s’assure que l’envoi périodique tourne
        startEnvoiPeriodic()
    }

    /** Mode MANUEL : stoppe l’envoi périodique et envoie immédiatement tout à zéro */
    fun startModeManuel() {
        // The loop stops first so it cannot send the last auto setpoint again after the zeros go
        // out.
        stopEnvoiPeriodic()

        setSection = intArrayOf(0, 0, 0, 0)
        // This zero frame goes out once, and nothing repeats it in manual mode.
        CanPlugin.envoiDonnees(4, 0x18EFFFC0, setSection)
    }

    /** Coroutine d’émission Sulky vers SectionBus : toutes les 50 ms, compare avec état précédent */
    private fun startNotifyCoroutine() {
        if (notifyJob?.isActive == true) return
        notifyJob = scope.launch {
            while (isActive) {
                val changed = !etatSection16.contentEquals(previousEtatSection16)
                if (forceNotifyOnce || changed) {
                    SectionBus.notify(1, etatSection16)
                    previousEtatSection16 = etatSection16.copyOf()
                    forceNotifyOnce = false
                }
                delay(50)
            }
        }
    }


    /**
     * Sending starts only through startModeAuto, and initSulky never starts it.
     */
    private fun startEnvoiPeriodic() {
        if (envoiJob?.isActive == true) return
        envoiJob = scope.launch {
            var lastSent = IntArray(4)      // dernier tableau réellement envoyé
            val minInterval = 250L          // transmettre au moins toutes les 250 ms
            val loopDelay   = 20L           // tick de boucle ~50 Hz
            var lastSendTs = 0L
            var firstSend   = true

            try {
                while (isActive) {
                    // on lit toujours la consigne courante
                    val current = setSection.copyOf()

                    val changed    = !current.contentEquals(lastSent)
                    val now = SystemClock.elapsedRealtime()
                    val intervalElapsed = now - lastSendTs >= minInterval

                    // An unchanged setpoint is still sent on a 20 ms tick once 250 ms have passed,
                    // so about every 260 ms.
                    if (firstSend || changed || intervalElapsed) {
                        CanPlugin.envoiDonnees(4, 0x18EFFFC0, current)
                        lastSendTs   = now
                        lastSent     = current
                        firstSend    = false
                    }
                    delay(loopDelay)
                }
            } catch (_: CancellationException) {
                // cancel propre
            } catch (t: Throwable) {
                // Any other error ends the loop. envoiJob stays set but inactive, so
                // startEnvoiPeriodic can launch it again.
                Log.d("SulkyEconov", "Erreur envoi périodique", t)
            }
        }
    }

    fun stopEnvoiPeriodic() {
        envoiJob?.cancel()
        envoiJob = null

    }


}
