package com.prisavia.pluginportserieandroid.android_serialport_api

// Interface gestion transmission directe de valeur String de la fonction Port serie
interface PortSerieCallback{
    /**
     * Invoked from a Default dispatcher background thread.
     */
    fun onLecturePortSerieCallback(comRecData: String)
}
