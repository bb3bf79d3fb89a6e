package com.prisavia.canplugin

import android.util.Log
import com.android.canbus.CanBusHelper
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Plugin CAN prêt à l’emploi.
 *
 * • Initialisation protégée (try/catch, libération des ressources en cas d’erreur)
 * • Lecture continue déportée dans une coroutine IO
 * • Observateurs type-safe add/remove (CopyOnWriteArrayList)
 * • API d’écriture (envoiDonnees, setPWM, etc.)
 */
object CanPlugin {

    /* ─────────── État interne ─────────── */
    private val canBusHelper = CanBusHelper()
    /**
     * Stays -1 until init; calls made before that pass -1 to the helper.
     */
    private var canbusInterface = -1
    internal var canBusCallback: CanBusHelper.CanBusCallback? = null

    /** Job de lecture (coroutine IO) */
    private var readJob: Job? = null

    /**
     * Observateurs de trames. CopyOnWriteArrayList → itération sûre pendant les ajouts/retraits.
     */
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    fun addCanListener(l: (String) -> Unit) {
        listeners.add(l)
    }

    fun removeCanListener(l: (String) -> Unit) {
        listeners.remove(l)
    }

    /** Distribution sécurisée à tous les observateurs */
    internal fun dispatch(msg: String) {
        for (l in listeners) {
            // Each listener's exception is discarded so the remaining listeners still receive the
            // frame.
            runCatching { l(msg) }
        }
        CallbackManager.notifyCanListeners(msg)
    }

    /* ─────────── Initialisation ─────────── */

    /**
     * Initialise l’interface CAN.
     * @return le code renvoyé par CanBusHelper.initialize, ou celui de uninitialize en cas d’exception.
     */
    fun init(interfaceCan: Int, serialBaudrate: Int, canbusBaudrate: Int): Int {
        canbusInterface = interfaceCan
        // Rebuilt before initialize so the read job started below uses a callback that forwards to
        // dispatch.
        initCallback()

        val result = try {
            canBusHelper.initialize(canbusInterface, serialBaudrate, canbusBaudrate, false)
        } catch (e: Exception) {
            Log.d("INIT-CAN", "Erreur init CAN", e)
            // Returns uninitialize's code, not initialize's; this also cancels any read job left
            // from a previous init.
            return uninitialize()
        }

        // Reading starts only on result 0; any earlier job is cancelled first so readJob tracks
        // only the newest one.
        if (result == 0) {
            // Arrêt propre de l’éventuel job précédent
            readJob?.cancel()
            // Démarrage de la lecture dans une coroutine IO
            readJob = CoroutineScope(Dispatchers.IO).launch {
                try {
                    canBusHelper.readCan(canbusInterface, canBusCallback)
                } catch (e: Exception) {
                    Log.d("READ-CAN", "Erreur readCan", e)
                }
            }
        }
        return result
    }

    /**
     * Configure le callback interne pour retransmettre chaque trame vers les listeners.
     */
    private fun initCallback() {
        canBusCallback = object : CanBusHelper.CanBusCallback {
            override fun onIdError(count: Int) {}
            override fun onSetError() {}
            override fun onSendError() {}

            override fun onReceiveCanbusData(
                ff: Int, rtr: Int, dlc: Int, id: Int, data: IntArray
            ) {
                // E.g. id 291, dlc 2, data [1, 255] gives "$123,2,01 ff" followed by a newline.
                dispatch(
                    "$" + Integer.toString(id, 16) + "," + dlc + "," +
                            data.joinToString(" ") { "%02x".format(it) } + "\n"
                )
            }
        }
    }

    /* ─────────── Envois & commandes ─────────── */

    fun envoiDonnees(dlc: Int, id: Int, data: IntArray): Int =
        canBusHelper.sendFrame(canbusInterface, 1, 0, dlc, id, data)

    fun getCanVersion(): String = canBusHelper.getVersion(canbusInterface)

    fun setGpioValue(gpioNum: Int, value: Int): Int =
        canBusHelper.setGpioValue(canbusInterface, gpioNum, value)

    fun getGpioValue(gpioNum: Int): String? =
        canBusHelper.getGpioValue(canbusInterface, gpioNum)

    fun setPWMSwitch(pwmSwitch: Int): Int =
        canBusHelper.setPWMSwitch(canbusInterface, pwmSwitch)

    fun setPWMValue(pwmType: Int, dutyCycle: Int, frequence: Int): Int =
        canBusHelper.setPWM(canbusInterface, pwmType, dutyCycle, frequence)

    fun setVitesse(impulsions: Int, vitesse: Float) {
        if (vitesse <= 0f) {
            // Zero or negative speed still outputs a 1 Hz signal at 50 % duty, the same frequency
            // as the lowest positive speeds.
            canBusHelper.setPWM(canbusInterface, 0, 50, 1)
        } else {
            // Rounded up, so any positive speed gives at least 1 Hz; e.g. 1000 pulses at speed 5 →
            // 5000 / 3600 = 1.39 → 2 Hz.
            val freq = ceil(impulsions * vitesse / 3600f).toInt()
            canBusHelper.setPWM(canbusInterface, 0, 50, freq)
        }
    }

    /* ─────────── Déconnexion propre ─────────── */

    /**
     * Stoppe la lecture, libère l’interface CAN et retourne le code d’état.
     */
    fun uninitialize(): Int = try {
        readJob?.cancel()
        canBusHelper.uninitialize(canbusInterface)
    } catch (e: Exception) {
        Log.d("UNINIT-CAN", "Erreur uninitialize", e)
        -1
    }
}
