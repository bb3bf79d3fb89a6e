package com.prisavia.coroutineplugin

// Gestionnaire de callback Kotlin vers Java
interface JavaCallback{
    /**
     * Called on the main thread with "0" up to "9".
     */
    fun onJavaCallback(comRecData: String)
}
