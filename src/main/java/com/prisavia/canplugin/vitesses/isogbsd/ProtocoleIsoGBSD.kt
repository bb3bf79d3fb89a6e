/*
 * Repeatedly sends the latest speed as an 8-byte CAN frame under a fixed extended identifier.
 * setVitesse only stores the value; start runs one coroutine that, every 100 ms, reads it (0 if
 * never set), encodes it and passes it to CanPlugin.envoiDonnees; stop cancels that coroutine.
 */
package com.prisavia.canplugin.vitesses.isogbsd

import android.util.Log

import com.prisavia.canplugin.CanPlugin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ProtocoleIsoGBSD {

    private const val ID_VITESSE = 0x18FE4926
    private const val PERIODE_ENVOI_MS = 100L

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
        // A second call while the loop is running is ignored, so only one loop sends frames at a
        // time.
        if (jobEnvoi?.isActive == true) return

        jobEnvoi = scope.launch {
            try {
                while (isActive) {
                    val v = vitesseCourante ?: 0f
                    envoyerVitesse(v)
                    delay(PERIODE_ENVOI_MS)
                }
            } catch (e: Exception) {
                // The cancellation thrown from delay after stop() is also an Exception, so it is
                // caught and logged here too.
                Log.d("ProtocoleIsoGBSD", "Erreur boucle envoi vitesse", e)
            }
        }
    }

    @JvmStatic
    fun stop() {
        jobEnvoi?.cancel()
        jobEnvoi = null
    }

    private fun envoyerVitesse(vitesse: Float) {
        val octets = IntArray(8)

        // km/h -> mm/s, limited to 16 bits
        val vitesseBrute = (vitesse / 3.6f * 1000f)
            .toInt()
            .coerceIn(0, 0xFFFF)

        // Example: 36 km/h gives 10000 mm/s, which is 0x2710, sent low byte first as 0x10 then
        // 0x27. Negative speeds are clamped to 0.
        octets[0] = vitesseBrute and 0xFF
        octets[1] = (vitesseBrute shr 8) and 0xFF
        octets[2] = 0x00
        octets[3] = 0x00
        octets[4] = 0x00
        octets[5] = 0x00
        octets[6] = 0xFF
        octets[7] = 0xFD

        CanPlugin.envoiDonnees(8, ID_VITESSE, octets)
    }
}
