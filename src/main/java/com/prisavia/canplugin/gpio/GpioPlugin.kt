package com.prisavia.canplugin.gpio

import android.util.Log

/**
 * CAN/GPIO - Plugin GPIO (logique interne)
 *
 * Les appuis sur le bouton sont transmis via une interface dédiée (OnGpioPressedListener).
 */
class GpioPlugin {

    @Volatile
    private var listener: OnGpioPressedListener? = null

    @Volatile
    private var monitor: GpioButtonMonitor? = null

    fun setListener(listener: OnGpioPressedListener?) {
        this.listener = listener
    }

    /**
     * Démarre la surveillance d'un bouton GPIO.
     *
     * @param gpioNum numéro GPIO
     * @param pollMs période de lecture GPIO
     * @param debounceMs délai de stabilité avant validation de l’état
     * @param isPressedWhenHigh true si appui = valeur différente de "0", false si appui = valeur "0"
     */
    @Synchronized
    fun startButtonMonitor(
        gpioNum: Int,
        pollMs: Long,
        debounceMs: Long,
        isPressedWhenHigh: Boolean
    ) {
        // Si aucun listener côté plugin, on installe un listener "logs only" (utile pour debug sans Unity)
        if (listener == null) {
            Log.d("GpioPlugin", "Aucun listener Unity -> listener par défaut (log uniquement)")
            // The fallback listener is kept after this call, so a later setListener is needed to
            // replace it.
            listener = object : OnGpioPressedListener {
                override fun onPressed() {
                    Log.d("GpioPlugin", "GPIO appuyé (listener par défaut, aucun callback Unity)")
                }
            }
        }

        // A second start is ignored even with other GPIO or timing arguments; stopButtonMonitor
        // must be called first.
        if (monitor != null) return // déjà démarré

        // The listener is captured here, so setListener after start does not reach the running
        // monitor.
        val effectiveListener = listener ?: return

        monitor = GpioButtonMonitor(
            gpioNum = gpioNum,
            pollMs = pollMs,
            debounceMs = debounceMs,
            isPressedWhenHigh = isPressedWhenHigh,
            onPressed = {
                // Appel du callback
                try {
                    effectiveListener.onPressed()
                } catch (t: Throwable) {
                    Log.d("GpioPlugin", "Erreur callback Unity", t)
                }
            }
        ).also { it.start() }
    }

    @Synchronized
    fun stopButtonMonitor() {
        val m = monitor
        if (m == null) {
            Log.d("GpioPlugin", "Monitor déjà stoppé ou non démarré.")
            return
        }

        try {
            m.stop()
        } catch (t: Throwable) {
            Log.d("GpioPlugin", "Erreur lors de l'arrêt du monitor GPIO", t)
        } finally {
            // Cleared even if stop() throws, so the next start always creates a fresh monitor.
            monitor = null
        }
        Log.d("GpioPlugin", "Monitor GPIO stoppé.")
    }
}
