/*
 * Forwards Autoguide2 state updates to a Unity object as pipe-separated text and relays steering
 * commands to Autoguide2. init stores the target, starts Autoguide2 and replaces any earlier
 * observer, so a repeated init does not send duplicate messages. deconnexion removes the observer,
 * clears the target and stops Autoguide2.
 */
package com.prisavia.canplugin.protocoles.autoguidageprotocole.autoguide2

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.protocoles.autoguidageprotocole.AutoguidageBus
import com.prisavia.canplugin.protocoles.autoguidageprotocole.Autoguide2Observer

import kotlin.jvm.JvmStatic

object Autoguide2Bridge {
    private var targetGameObject: String? = null
    private var targetCallback: String? = null
    private var observer: Autoguide2Observer? = null

    @JvmStatic
    fun init(gameObject: String, callback: String) {
        targetGameObject = gameObject
        targetCallback = callback

        // Autoguide2 ignores this call if it is already started, so calling init again only
        // changes the target and the observer.
        Autoguide2.init()

        observer?.let { AutoguidageBus.removeObserver(it) }
        observer = Autoguide2Observer { state ->
            val msg = "${state.angleDec ?: "null"}|${state.etatAutoguidage ?: "null"}|${state.engagementPoignee}|${state.msgCanBrut ?: "null"}"
            send(msg)
        }
        AutoguidageBus.addObserver(observer!!)
    }

    @JvmStatic
    fun deconnexion() {
        observer?.let { AutoguidageBus.removeObserver(it) }
        observer = null
        targetGameObject = null
        targetCallback = null
        Autoguide2.deconnexion()
    }

    @JvmStatic
    fun setModeAttente() {
        Autoguide2.setModeAttente()
    }

    @JvmStatic
    fun setDirectionDecimal(directionVal: Int) {
        // "directionVal" est utilisé comme commande 16 bits
        Autoguide2.setDirectionDecimal(directionVal)
    }

    /**
     * Messages are dropped while no target is set, for example after deconnexion.
     */
    private fun send(msg: String) {
        val go = targetGameObject
        val cb = targetCallback
        if (go != null && cb != null) {
            BridgeUtils.sendToUnity(go, cb, msg)
        }
    }
}
