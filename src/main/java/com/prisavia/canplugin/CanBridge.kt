/*
 * Exposes static entry points that Unity calls to start, stop, write to and query the CAN plugin,
 * replying with each result through a named GameObject callback. Init and disconnect run on new
 * threads, while sending and version queries run on the caller's thread. The stored listener links
 * them: init replaces it and registers the new one, and disconnect removes it.
 */
package com.prisavia.canplugin

import kotlin.concurrent.thread

/**
 * Pont statique appelé depuis Unity. L’initialisation et la déconnexion
 * s’exécutent sur un thread dédié afin de ne pas bloquer Unity.
 */
object CanBridge {
    /** Référence au listener UnitySendMessage afin de pouvoir le retirer. */
    private var unityListener: ((String) -> Unit)? = null

    @JvmStatic
    fun initCanPlugin(
        interfaceCan: Int,
        serialBaudrate: Int,
        canbusBaudrate: Int,
        gameObject: String,
        lectureCallback: String,
        initCallback: String
    ) {
        thread {
            // Drops the listener from a previous init so frames are not forwarded twice.
            unityListener?.let(CanPlugin::removeCanListener)
            val listener: (String) -> Unit = { msg ->
                BridgeUtils.sendToUnity(gameObject, lectureCallback, msg)
            }
            unityListener = listener
            CanPlugin.addCanListener(listener)
            val status = CanPlugin.init(interfaceCan, serialBaudrate, canbusBaudrate)
            // Status is the initialize return code, or the uninitialize code if initialization
            // threw.
            BridgeUtils.sendToUnity(gameObject, initCallback, status.toString())
        }
    }

    @JvmStatic
    fun deconnexion(gameObject: String, callback: String) {
        thread {
            unityListener?.let(CanPlugin::removeCanListener)
            unityListener = null
            val status = CanPlugin.uninitialize()
            BridgeUtils.sendToUnity(gameObject, callback, status.toString())
        }
    }

    @JvmStatic
    fun envoiDonneesCan(dlc: Int, id: Int, data: IntArray, gameObject: String, callback: String) {
        val status = CanPlugin.envoiDonnees(dlc, id, data)
        BridgeUtils.sendToUnity(gameObject, callback, status.toString())
    }

    @JvmStatic
    fun getCanVersion(gameObject: String, callback: String) {
        val version = CanPlugin.getCanVersion()
        BridgeUtils.sendToUnity(gameObject, callback, version)
    }
}
