package com.prisavia.pluginportserieandroid.android_serialport_api

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Gestionnaire de listeners pour transmission directe de valeur String de la fonction Port serie
object CallbackManager {
    // Copy-on-write: listeners may register or unregister while a notification iterates
    private val portSerieListeners: MutableList<PortSerieCallback> = CopyOnWriteArrayList()
    // Notifications run one at a time, in the order the readings came
    private val ordre = Dispatchers.Default.limitedParallelism(1)

    fun registerPortSerieListener(listener: PortSerieCallback){
        // Duplicates are kept, so a listener registered twice is notified twice.
        portSerieListeners.add(listener)
    }

    fun unregisterPortSerieListener(listener: PortSerieCallback){
        // Removes only the first matching entry.
        portSerieListeners.remove(listener)
    }

    /**
     * Returns at once; listeners run later on a Default dispatcher thread, not the caller's, in
     * the order of the calls.
     */
    fun notifyPortSerieListeners(message: String){
        // Notification avec background thread
        CoroutineScope(ordre).launch {
            // Each listener gets its own try, so one that throws does not stop the others.
            for(listener in portSerieListeners){
                try{
                    listener.onLecturePortSerieCallback(message)
                }catch(exception: Exception){
                    Log.e("Callback Erreur", "Erreur notification listener", exception)
                }
            }
        }
    }

}
