package com.prisavia.pluginportserieandroid.android_serialport_api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SerialData(sPort: String, sBaudrate: String): SerialHelper(sPort, sBaudrate) {

    // Créer un CoroutineScope pour gérer les coroutines
    private val uiScope = CoroutineScope(Dispatchers.Main) // Travail sur le thread principal pour UI

    override fun onDataReceived(comRecData: ByteArray?) {
        // Null reads are dropped.
        if (comRecData != null) {
            // Traiter les données reçues sur le thread principal
            uiScope.launch {
                dispRecData(comRecData)
            }
        }
    }

    private fun dispRecData(comRecData: ByteArray) {
        // The first byte is always skipped, so a frame of 0 or 1 byte carries no text.
        if(comRecData.size <=1){
            return; // Data invalide ou vide
        }
        else{
            // Convertir en texte String
            val octetsTexte = comRecData.sliceArray(1 until comRecData.size)
            // Example: bytes [b0, 'O', 'K'] give "OK"; invalid UTF-8 sequences become replacement
            // characters.
            val texteRecu = String(octetsTexte, Charsets.UTF_8)

            // Envoi data reçu en direct via Callback fonction
            CallbackManager.notifyPortSerieListeners(texteRecu)
        }

    }
}
