/*
 * Sends the latest speed as a CAN frame every 100 ms until stopped. setVitesse stores the speed in
 * a volatile field. start launches a single coroutine loop that reads this value, encodes it into
 * 8 bytes and passes them to CanPlugin.envoiDonnees. stop cancels the loop, and start can then
 * launch a new one.
 */
package com.prisavia.canplugin.vitesses.teejet

import android.util.Log
import com.prisavia.canplugin.CanPlugin
import java.util.concurrent.CancellationException
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Envoie périodiquement la vitesse au module Teejet.
 *
 * La vitesse doit être fournie en km/h et sera convertie en mm/s.
 * L'envoi est effectué à 10 Hz sur la trame 0x018EFFC0.
 */
object ProtocoleTeejetVitesse {
    private const val ID_VITESSE = 0x018EFFC0
    private const val PERIODE_ENVOI_MS = 100L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var jobEnvoi: Job? = null

    /**
     * Volatile so the loop on a Default-dispatcher thread sees writes made from other threads.
     */
    @Volatile
    private var vitesseCourante: Float? = null

    /**
     * Met à jour la vitesse courante (en km/h).
     */
    @JvmStatic
    fun setVitesse(vitesse: Float) {
        vitesseCourante = vitesse
    }

    /**
     * Démarre la boucle périodique d'envoi.
     */
    @JvmStatic
    fun start() {
        // Prevents a second concurrent loop when start is called while one is already running.
        if (jobEnvoi?.isActive == true) {
            return
        }
        jobEnvoi = scope.launch {
            try {
                while (isActive) {
                    // Until setVitesse is first called, the frame carries a speed of 0.
                    val vitesse = vitesseCourante ?: 0f
                    envoyerVitesse(vitesse)
                    delay(PERIODE_ENVOI_MS)
                }
            } catch (e: Exception) {
                // Cancellation raised by stop inside delay lands here, so the loop ends quietly.
                if (e is CancellationException) {
                    Log.d("ProtocoleTeejetVitesse", "Boucle vitesse arr\u00eat\u00e9e")
                } else {
                    Log.d("ProtocoleTeejetVitesse", "Erreur boucle envoi vitesse", e)
                }
            }
        }
    }

    /**
     * Stoppe la boucle périodique.
     */
    @JvmStatic
    fun stop() {
        jobEnvoi?.cancel()
        jobEnvoi = null
    }

    @JvmStatic
    private fun envoyerVitesse(vitesse: Float) {
        val data = IntArray(8)
        data[0] = 0x0A

        // Example: 36 km/h gives 10000 mm/s (0x2710), so data[1]=0x10 and data[2]=0x27. Negative
        // speeds become 0, and speeds above about 235.9 km/h are capped at 65535.
        val vitesseRaw = (vitesse / 3.6f * 1000f).toInt().coerceIn(0, 0xFFFF)
        data[1] = vitesseRaw and 0xFF
        data[2] = (vitesseRaw shr 8) and 0xFF
        data[3] = 0x00
        data[4] = 0x00
        data[5] = 0x00
        data[6] = 0x00
        data[7] = 0x00

        // Send failures are logged and swallowed, so one failed frame does not end the loop.
        try {
            CanPlugin.envoiDonnees(8, ID_VITESSE, data)
        } catch (e: Exception) {
            Log.d("ProtocoleVitesseTeejet", "envoyerVitesse erreur", e)
        }
    }
}
