/*
 * Process-wide registry that routes each state type to its own observer list. Each notify overload
 * calls that list's observers synchronously on the caller's thread, in registration order. An
 * observer added twice is called twice.
 */
package com.prisavia.canplugin.protocoles.autoguidageprotocole

import java.util.concurrent.CopyOnWriteArrayList

object AutoguidageBus {

    // Abonnés
    private val volantObservers = CopyOnWriteArrayList<VolantObserver>()
    private val autoguide2Observers = CopyOnWriteArrayList<Autoguide2Observer>()
    private val deutzTTVObservers = CopyOnWriteArrayList<DeutzTTVObserver>()

    // Ajout d'un observer
    fun addObserver(o: VolantObserver) { volantObservers.add(o) }
    fun addObserver(o: Autoguide2Observer) { autoguide2Observers.add(o) }
    fun addObserver(o: DeutzTTVObserver) { deutzTTVObservers.add(o) }

    // Suppression d'un observer
    fun removeObserver(o: VolantObserver) { volantObservers.remove(o) }
    fun removeObserver(o: Autoguide2Observer) { autoguide2Observers.remove(o) }
    fun removeObserver(o: DeutzTTVObserver) { deutzTTVObservers.remove(o) }

    // Notifications
    fun notify(state: VolantState) {
        // CopyOnWriteArrayList iterates a snapshot, so observers may add or remove themselves
        // during notification without error.
        for (o in volantObservers) o.onVolantUpdate(state)
    }

    fun notify(state: Autoguide2State) {
        for (o in autoguide2Observers) o.onAutoguide2Update(state)
    }

    fun notify(state: DeutzTTVState) {
        for (o in deutzTTVObservers) o.onDeutzTTVUpdate(state)
    }
}
