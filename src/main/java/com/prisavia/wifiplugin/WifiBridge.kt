/*
 * Exposes Wi-Fi operations to Unity as static entry points. Each one launches a coroutine on a
 * shared scope, reads the current plugin instance, and posts a single string reply to the named
 * game object and method. Every entry point follows the same path: snapshot wifiPlugin, reply with
 * the not-initialized message if it is null, otherwise call the matching WifiPlugin method and
 * send its result. Each request runs independently, so replies may reach Unity in a different
 * order than the calls were made.
 */
package com.prisavia.wifiplugin

import android.content.Context
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Point d'entrée appelé par Unity.
 *
 * Couche asynchrone :
 *  - Le thread Unity n'est jamais bloqué (dispatchers IO).
 *  - Les opérations (connexionWifi, oublierReseau, getWifiDisponible,
 *    getWifiDejaEnregistrer, ...) tournent en IO.
 *  - Le résultat est livré au callback Unity via UnitySendMessage,
 *    en Main.
 */
object WifiBridge {

    /**
     * Null until init runs. Each init call replaces it, and coroutines that already captured the
     * old instance keep using it.
     */
    private var wifiPlugin: WifiPlugin? = null
    /**
     * One scope is shared by all entry points. Nothing here cancels it, so launched work continues
     * no matter what happens on the Unity side.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Initialise le plugin. Doit être appelé depuis Unity.
     * Sans cet appel, toutes les opérations répondent
     * ERROR_NOT_INITIALIZED.
     */
    @JvmStatic
    fun init(context: Context) {
        wifiPlugin = WifiPlugin(context)
    }

    /**
     * Bascule en Main puis notifie Unity. Garantit que UnitySendMessage
     * n'est appelé que depuis le thread principal.
     */
    private suspend fun send(gameObject: String, callback: String, payload: String) {
        withContext(Dispatchers.Main) {
            UnityPlayer.UnitySendMessage(gameObject, callback, payload)
        }
    }

    /**
     * The error goes through the same callback as normal results, so the Unity receiver must
     * compare the payload with this text to tell the two apart.
     */
    private fun notInitMsg(): String = "ERROR_NOT_INITIALIZED"

    @JvmStatic
    fun getWifiDisponible(
        gameObject: String,
        callback: String
    ) {
        scope.launch {
            // A local copy lets the null check and the later call use the same value, even if init
            // runs concurrently.
            val p = wifiPlugin
            if (p == null) {
                send(gameObject, callback, notInitMsg())
                return@launch
            }
            send(gameObject, callback, p.getWifiDisponible())
        }
    }

    @JvmStatic
    fun getWifiDejaEnregistrer(
        gameObject: String,
        callback: String
    ) {
        scope.launch {
            val p = wifiPlugin
            if (p == null) {
                send(gameObject, callback, notInitMsg())
                return@launch
            }
            send(gameObject, callback, p.getWifiDejaEnregistrer())
        }
    }

    @JvmStatic
    fun oublierReseau(
        ssid: String,
        gameObject: String,
        callback: String
    ) {
        scope.launch {
            val p = wifiPlugin
            if (p == null) {
                send(gameObject, callback, notInitMsg())
                return@launch
            }
            // The result is turned into text with toString, so a Boolean reaches Unity as "true"
            // or "false".
            send(gameObject, callback, p.oublierReseau(ssid).toString())
        }
    }

    @JvmStatic
    fun setWifi(
        on: Boolean,
        gameObject: String,
        callback: String
    ) {
        scope.launch {
            val p = wifiPlugin
            if (p == null) {
                send(gameObject, callback, notInitMsg())
                return@launch
            }
            // The requested on/off state is passed straight through, and the result is sent as
            // text.
            send(gameObject, callback, p.setWifi(on).toString())
        }
    }

    @JvmStatic
    fun connexionWifi(
        ssid: String,
        password: String?,
        gameObject: String,
        callback: String
    ) {
        scope.launch {
            val p = wifiPlugin
            if (p == null) {
                send(gameObject, callback, notInitMsg())
                return@launch
            }
            // A null password is forwarded unchanged; WifiPlugin decides how to handle it.
            send(gameObject, callback, p.connexionWifi(ssid, password).toString())
        }
    }

    @JvmStatic
    fun getWifiSsidActuel(
        gameObject: String,
        callback: String
    ) {
        scope.launch {
            val p = wifiPlugin
            if (p == null) {
                send(gameObject, callback, notInitMsg())
                return@launch
            }
            send(gameObject, callback, p.getWifiSsidActuel())
        }
    }

    @JvmStatic
    fun getEtatWifi(
        gameObject: String,
        callback: String
    ) {
        scope.launch {
            val p = wifiPlugin
            if (p == null) {
                send(gameObject, callback, notInitMsg())
                return@launch
            }
            // The state value reaches Unity only as its toString text.
            send(gameObject, callback, p.getEtatWifi().toString())
        }
    }

}
