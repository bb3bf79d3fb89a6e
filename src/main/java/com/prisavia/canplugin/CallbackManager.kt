package com.prisavia.canplugin

import android.util.Log
import com.prisavia.canplugin.interfaces.CanGeneralCallback
import com.prisavia.canplugin.interfaces.SectionCallback
import com.prisavia.canplugin.interfaces.VolantCallback
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CallbackManager {
    /** Notifications run one at a time, in the order they were asked for. */
    private val ordre = Dispatchers.Default.limitedParallelism(1)

    /**
     * Copy-on-write lists: registering or unregistering while a notify coroutine iterates is safe.
     * A CAN listener already registered is not added a second time.
     */
    private val canGeneralListeners = CopyOnWriteArrayList<CanGeneralCallback>()
    fun registerCanListener(listener: CanGeneralCallback) {
        canGeneralListeners.addIfAbsent(listener)
    }
    fun unregisterCanListener(listener: CanGeneralCallback) {
        canGeneralListeners.remove(listener)
    }
    fun notifyCanListeners(message: String) {
        // Each call starts a new coroutine, so this returns at once and callbacks run off the
        // caller's thread; two quick calls reach listeners in the order they were made.
        CoroutineScope(ordre).launch {
            canGeneralListeners.forEach { it.onLectureCanCallback(message) }
        }
    }

    private val volantListeners = CopyOnWriteArrayList<VolantCallback>()
    fun registerVolantListener(listener: VolantCallback) {
        volantListeners.add(listener)
    }
    fun unregisterVolantListener(listener: VolantCallback) {
        volantListeners.remove(listener)
    }
    fun notifyVolantListeners(
        degres: Int,
        modeVolant: Int,
        detectionVolant: Int,
        courantMoteur: Float,
        temperatureMoteur: Short,
        versionVolant: Int,
        vitesseVolant: Int,
    ) {
        CoroutineScope(ordre).launch {
            // Every listener gets all seven values on every call, in this fixed order, whether or
            // not any value changed.
            volantListeners.forEach {
                it.onPositionChange(degres)
                it.onModeVolantChange(modeVolant)
                it.onDetectionVolantChange(detectionVolant)
                it.onCourantMoteurChange(courantMoteur)
                it.onTemperatureMoteurChange(temperatureMoteur)
                it.onVersionVolantChange(versionVolant)
                it.onVitesseVolantChange(vitesseVolant)
            }
        }
    }

    private val sectionListeners = CopyOnWriteArrayList<SectionCallback>()
    fun registerSectionListener(listener: SectionCallback) {
        sectionListeners.add(listener)
    }
    fun unregisterSectionListener(listener: SectionCallback) {
        sectionListeners.remove(listener)
    }
    fun notifySectionListeners(
        general: Int,
        section: IntArray,
    ) {
        CoroutineScope(ordre).launch {
            // A listener that throws is logged and skipped, so the rest still get notified; the
            // can and volant loops have no such guard, and one failure there stops delivery to
            // later listeners.
            sectionListeners.forEach { listener ->
                try {
                    listener.onEtatGeneralChange(general)
                    listener.onEtatSectionChange(section)
                } catch (e: Exception) {
                    Log.e("Callback Error", "Error notifying listener", e)
                }
            }
        }
    }
}
