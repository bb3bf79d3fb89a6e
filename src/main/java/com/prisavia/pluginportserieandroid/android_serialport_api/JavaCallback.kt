package com.prisavia.pluginportserieandroid.android_serialport_api

// Interface pour le callback quand réception Uart
interface JavaCallback{
    /**
     * Receives received data as text.
     */
    fun onJavaCallback(comRecData: String)
}
