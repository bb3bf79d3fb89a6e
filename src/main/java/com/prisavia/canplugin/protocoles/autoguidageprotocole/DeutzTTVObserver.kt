/*
 * Callback that AutoguidageBus invokes synchronously for each DeutzTTVState notification.
 */
package com.prisavia.canplugin.protocoles.autoguidageprotocole

fun interface DeutzTTVObserver {
    fun onDeutzTTVUpdate(state: DeutzTTVState)
}
