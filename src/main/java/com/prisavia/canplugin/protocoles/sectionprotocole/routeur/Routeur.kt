package com.prisavia.canplugin.protocoles.sectionprotocole.routeur

import com.prisavia.canplugin.CanPlugin
import com.prisavia.canplugin.protocoles.sectionprotocole.SectionBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object Routeur {
    internal var general: Int = -66
    internal var etatSection: IntArray = IntArray(16) { 0 }
    internal var previousGeneral = general
    internal var previousEtat = etatSection.copyOf()

    // One thread: frames are parsed in arrival order, never while the state is compared.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private var notifyJob: Job? = null
    private var envoiJob: Job? = null
    private var canListener: ((String) -> Unit)? = null
    private var started = false
    internal var forceNotifyOnce = false

    // envoi trame auto
    internal var setSection = intArrayOf(0, 0, 0, 0)



    /**
     * Chaque set de fonction modifie à quelles conditions on envoie des commandes sur le bus can
     * envoiDonneesSection envoie un tableau de 16 entier correspond à l'état de chaque section
     * startModeAuto compile les données dans une trame utilisable par le bus, ouvertur d'une Coroutine et lance l'envoi des données à 250ms
     * startModeManuel stop le mode auto
     */

    /**
     * S’abonne à CanPlugin et commence à écouter les trames CAN.
     * Démarre une coroutine qui notifie toutes les 50 ms si l’état a changé.
     */
    fun initRouteur() {
        if (started) return
        started = true

        if (canListener == null) {
            // Parsing runs on the scope's thread rather than the listener's thread; each frame
            // gets its own coroutine, parsed in arrival order.
            canListener = { msg ->
                scope.launch{
                    parseTrame(msg)
                }
            }
            CanPlugin.addCanListener(canListener!!)
        }

        // Forces one notification even if the state equals previous, so a freshly subscribed
        // observer receives the current state within 50 ms.
        forceNotifyOnce = true
        startNotify()
        android.util.Log.d("Routeur", "Initialisé (abonné CAN).")
    }

    /**
     * Se désabonne de CanPlugin, stoppe la coroutine et réinitialise l’état.
     */
    fun deconnexionRouteur() {
        if (!started) return
        started = false

        canListener?.let { CanPlugin.removeCanListener(it) }
        canListener = null

        notifyJob?.cancel(); notifyJob = null

        envoiJob?.cancel(); envoiJob = null

        // Resetting previous values to match means a later initRouteur starts with no pending
        // change except the forced one.
        general = -66
        etatSection = IntArray(16) { 0 }
        previousGeneral = general
        previousEtat = etatSection.copyOf()
        forceNotifyOnce = false
        setSection = intArrayOf(0,0,0,0)

        android.util.Log.d("Routeur", "Déconnecté (désabonné CAN).")
    }

    /**
     * Change l'état de la section (en fonction du tableau passé) dans le programme
     */
    fun envoiDonneesSection(etat: IntArray) {
        // complété par des 0 ou tronqué à 16 sections
        val etat16 = if (etat.size < 16) etat + IntArray(16 - etat.size) { 0 } else etat.copyOf(16)
        // Section i maps to bit i of its byte, so section 0 is the low bit: etat
        // [1,0,1,0,0,0,0,0,...] gives Data1 = 0b00000101 = 5. Data0 and Data3 stay 0.
        setSection = intArrayOf(
            0x00,
            etat16.sliceArray(0..7).reversedArray().joinToString("").toInt(2),
            etat16.sliceArray(8..15).reversedArray().joinToString("").toInt(2),
            0x00
        )
    }

    /**
     * Active l'envoi périodique des données (4 octets Data0→3) en tâche de fond.
     * Ne lance la coroutine qu'une seule fois.
     */
    fun startModeAuto() {
        // The mode command is resent on every call, even when the periodic loop is already
        // running.
        CanPlugin.envoiDonnees(2, 0x18efffc0,intArrayOf(0x02,0x01))
        if (envoiJob?.isActive == true) return
        envoiJob = scope.launch {
            while (isActive) {
                // setSection is read on every tick, so envoiDonneesSection takes effect on the
                // next 250 ms send without restarting the job.
                CanPlugin.envoiDonnees(4, 0x18efffc0, setSection)
                delay(250)
            }
        }
    }
    fun startModeManuel(){
        CanPlugin.envoiDonnees(2, 0x18efffc0,intArrayOf(0x02,0x00))
        envoiJob?.cancel(); envoiJob = null
    }

    /**
     * Payload d'état pour l'initialisation côté Unity :
     * "general|s0 s1 s2 ... s15"
     */
    fun etatCourantPayload(): String =
        buildString {
            append(general)
            append('|')
            // état section sous forme de nombres séparés par espace
            etatSection.forEachIndexed { i, v ->
                append(v)
                if (i < etatSection.lastIndex) append(' ')
            }
        }

    /**
     * Lance une coroutine qui vérifie toutes les 50 ms si l’état a changé.
     * Si oui, notifie tous les observateurs via [SectionBus].
     */
    private fun startNotify() {
        if (notifyJob?.isActive == true) return
        notifyJob = scope.launch {
            while (isActive) {
                val stateChanged =
                    (general != previousGeneral) || !etatSection.contentEquals(previousEtat)
                // The comparison uses a copy of etatSection, since parseTrame replaces the array
                // rather than mutating it and the copy keeps previousEtat independent.
                if (forceNotifyOnce || stateChanged) {
                    SectionBus.notify(general, etatSection)
                    previousGeneral = general
                    previousEtat = etatSection.copyOf()
                    forceNotifyOnce = false
                }
                delay(50)
            }
        }
    }

    /**
     * Analyse les messages CAN reçus et met à jour :
     * - [general] : état général (0 = éteint, 1 = allumé, -66 = inconnu)
     * - [etatSection] : tableau de 16 valeurs 0/1 pour chaque section
     */
    internal fun parseTrame(donnees: String) {
        val regex = Regex("""\$(\w+),(\d+),(.+)""")
        regex.find(donnees)?.destructured?.let { (nom, dlcStr, hexesStr) ->
            if (nom != "18efc0b4") return
            val dlc = dlcStr.toIntOrNull() ?: return
            val hexes = hexesStr.split(" ")

            // Partie Section boom
            if (dlc == 8 && hexes.take(8).contains("ff")) {
                val b1 = hexes.getOrNull(1) ?: return
                val b2 = hexes.getOrNull(2) ?: return
                try {
                    // Each byte is reversed after padding so that index 0 of etatSection is the
                    // byte's lowest bit, the same order envoiDonneesSection packs. Hex "05" then
                    // "00" gives sections 0 and 2 on.
                    val bin =
                        b1.toInt(16).toString(2).padStart(8, '0').reversed() +
                                b2.toInt(16).toString(2).padStart(8, '0').reversed()
                    // A non-hex byte throws in toInt(16) before this assignment, so a bad frame
                    // leaves the previous etatSection intact.
                    etatSection = bin.map { it.digitToInt() }.toIntArray()
                } catch (e: Throwable) { android.util.Log.d("Routeur", "Parse erreur: ${e.message}", e) }
            }

            // Partie état d'activation
            if (dlc == 2 && hexes.firstOrNull() == "02") {
                // Any second byte other than "02" or "00", or a missing one, keeps the last known
                // general state.
                general = when (hexes.getOrNull(1)) {
                    "02" -> 1
                    "00" -> 0
                    else -> general
                }
            }
        }
    }
}
