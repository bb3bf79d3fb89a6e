/*
 * Forwards a string message to a named Unity GameObject method, logging rather than propagating
 * any exception the send throws.
 */
package com.prisavia.canplugin

import android.util.Log
import com.unity3d.player.UnityPlayer

/**
 * Utilitaires d’émission vers Unity.
 */
object BridgeUtils {
    fun sendToUnity(go: String, method: String, message: String) {
        try {
            UnityPlayer.UnitySendMessage(go, method, message)
        } catch (e: Exception) {
            Log.d("CanBridge", "UnitySendMessage $go.$method", e)
        }
    }
}
