package com.prisavia.pluginportserieandroid.android_serialport_api

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Gestionnaire de listeners pour transmission directe de valeur String de la fonction Port serie
object CallbackManager {
    private val portSerieListeners: MutableList<PortSerieCallback> = mutableListOf()

    fun registerPortSerieListener(listener: PortSerieCallback){
        // Duplicates are kept, so a listener registered twice is notified twice.
        portSerieListeners.add(listener)
    }

    fun unregisterPortSerieListener(listener: PortSerieCallback){
        // Removes only the first matching entry.
        portSerieListeners.remove(listener)
    }

    /**
     * Returns at once; listeners run later on a Default dispatcher thread, not the caller's.
     */
    fun notifyPortSerieListeners(message: String){
        // Notification avec background thread
        CoroutineScope(Dispatchers.Default).launch {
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
