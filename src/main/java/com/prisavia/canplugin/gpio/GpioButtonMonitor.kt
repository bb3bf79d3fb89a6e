/*
 * Polls one GPIO value on an IO coroutine, debounces the pressed/released level, and calls
 * onPressed once for each debounced change to pressed; releases trigger nothing. start launches
 * monitorLoop in the private scope, and stop clears the volatile running flag and cancels that
 * scope, which also interrupts a pending delay.
 */
package com.prisavia.canplugin.gpio

import android.os.SystemClock
import android.util.Log
import com.prisavia.canplugin.CanPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * CAN/GPIO - Surveillance d'un bouton matériel branché sur un GPIO.
 *
 * - Lecture périodique via CanPlugin.getGpioValue()
 * - Debounce simple (valeur stable pendant debounceMs avant de déclencher)
 * - Appel d'un callback uniquement lors du passage "non appuyé -> appuyé"
 *
 * Ce composant est générique et ne dépend pas d'Unity.
 */
class GpioButtonMonitor(
    private val gpioNum: Int,
    pollMs: Long,
    debounceMs: Long,
    private val isPressedWhenHigh: Boolean,
    private val onPressed: () -> Unit
) {
    /**
     * Values below 5 ms become 5, so the loop never spins.
     */
    private val pollIntervalMs: Long = pollMs.coerceAtLeast(5L)
    private val debounceIntervalMs: Long = debounceMs.coerceAtLeast(0L)

    @Volatile private var running: Boolean = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start() {
        if (running) return
        running = true
        scope.launch {
            try {
                monitorLoop()
            } catch (t: Throwable) {
                Log.d("GpioButtonMonitor", "Erreur dans le monitor GPIO", t)
            } finally {
                // Reset on any exit, so start can launch a new loop after an error.
                running = false
            }
        }
    }

    fun stop() {
        running = false
        scope.cancel()
    }

    private suspend fun monitorLoop() {
        // Both states start as released, so a button already held at start fires once after the
        // debounce interval.
        var lastState = false
        var stableState = false
        var lastChangeAt = SystemClock.uptimeMillis()

        while (running && scope.isActive) {
            val rawValue: String? = try {
                CanPlugin.getGpioValue(gpioNum)
            } catch (t: Throwable) {
                Log.d("GpioButtonMonitor", "Erreur lecture GPIO", t)
                delay(pollIntervalMs) // évite une boucle trop agressive en cas d’erreur
                continue
            }

            // A null reading does not equal "0", so it counts as pressed exactly when
            // isPressedWhenHigh is true.
            val pressed = if (isPressedWhenHigh) !(rawValue contentEquals "0") else rawValue contentEquals "0"
            val now = SystemClock.uptimeMillis()

            if (pressed != lastState) {
                lastState = pressed
                lastChangeAt = now
            }

            // Example: with poll 20 and debounce 50, a press first seen at t=0 fails the checks at
            // 20 and 40, and onPressed runs at 60.
            val isStable = (now - lastChangeAt) >= debounceIntervalMs
            if (isStable && pressed != stableState) {
                stableState = pressed
                if (stableState) {
                    try {
                        onPressed()
                    } catch (t: Throwable) {
                        Log.d("GpioButtonMonitor", "Erreur dans onPressed()", t)
                    }
                }
            }

            delay(pollIntervalMs)
        }
    }
}
