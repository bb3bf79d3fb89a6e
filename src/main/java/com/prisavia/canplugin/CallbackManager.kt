package com.prisavia.canplugin

import android.util.Log
import com.prisavia.canplugin.interfaces.CanGeneralCallback
import com.prisavia.canplugin.interfaces.SectionCallback
import com.prisavia.canplugin.interfaces.VolantCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CallbackManager {
    /**
     * Plain unsynchronized list: registering or unregistering while a notify coroutine is
     * iterating may throw ConcurrentModificationException. Adding the same listener twice makes it
     * receive each message twice.
     */
    private val canGeneralListeners = mutableListOf<CanGeneralCallback>()
    fun registerCanListener(listener: CanGeneralCallback) {
        canGeneralListeners.add(listener)
    }
    fun unregisterCanListener(listener: CanGeneralCallback) {
        canGeneralListeners.remove(listener)
    }
    fun notifyCanListeners(message: String) {
        // Each call starts a new coroutine on Dispatchers.Default, so this returns at once and
        // callbacks run off the caller's thread; two quick calls may reach listeners in either
        // order.
        CoroutineScope(Dispatchers.Default).launch {
            canGeneralListeners.forEach { it.onLectureCanCallback(message) }
        }
    }

    private val volantListeners = mutableListOf<VolantCallback>()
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
        CoroutineScope(Dispatchers.Default).launch {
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

    private val sectionListeners = mutableListOf<SectionCallback>()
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
        CoroutineScope(Dispatchers.Default).launch {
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
