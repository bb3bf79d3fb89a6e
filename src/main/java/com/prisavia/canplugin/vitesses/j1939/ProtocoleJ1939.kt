/*
 * Works like the ISO speed sender: the latest speed set is re-sent every 100 ms by one coroutine
 * until stop. Here the frame uses a different identifier, and the speed is scaled by 256 into
 * bytes 2 and 3. The other bytes are fixed.
 */
package com.prisavia.canplugin.vitesses.j1939

import android.util.Log

import com.prisavia.canplugin.CanPlugin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ProtocoleJ1939 {

    private const val ID_VITESSE = 0x18FEE826
    private const val PERIODE_ENVOI_MS = 100L
    private const val FACTEUR_VITESSE = 256f

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var jobEnvoi: Job? = null

    @Volatile
    private var vitesseCourante: Float? = null

    @JvmStatic
    fun setVitesse(vitesse: Float) {
        vitesseCourante = vitesse
    }

    @JvmStatic
    fun start() {
        // Prevents a second sending loop while one is already active.
        if (jobEnvoi?.isActive == true) return

        jobEnvoi = scope.launch {
            try {
                while (isActive) {
                    val v = vitesseCourante ?: 0f
                    envoyerVitesse(v)
                    delay(PERIODE_ENVOI_MS)
                }
            } catch (e: Exception) {
                // stop() also reaches this handler, because the cancellation from delay is an
                // Exception.
                Log.d("ProtocoleJ1939", "Erreur boucle envoi vitesse", e)
            }
        }
    }

    @JvmStatic
    fun stop() {
        jobEnvoi?.cancel()
        // Clearing the job lets a later start() launch a new loop, even if the cancelled job has
        // not finished yet.
        jobEnvoi = null
    }

    private fun envoyerVitesse(vitesse: Float) {
        val octets = IntArray(8)

        octets[0] = 0x00
        octets[1] = 0x00

        // speed in 1/256 km/h, limited to 16 bits
        val vitesseBrute = (vitesse * FACTEUR_VITESSE)
            .toInt()
            .coerceIn(0, 0xFFFF)

        // Example: 50 km/h × 256 = 12800 = 0x3200, so byte 2 is 0x00 and byte 3 is 0x32. Any speed
        // of about 256 km/h or more saturates at 0xFFFF.
        octets[2] = vitesseBrute and 0xFF
        octets[3] = (vitesseBrute shr 8) and 0xFF

        octets[4] = 0xFF
        octets[5] = 0xFF

        octets[6] = 0x2B
        octets[7] = 0x4E

        CanPlugin.envoiDonnees(8, ID_VITESSE, octets)
    }
}
