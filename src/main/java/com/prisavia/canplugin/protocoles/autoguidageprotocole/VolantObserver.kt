/*
 * Callback that AutoguidageBus invokes synchronously for each VolantState notification.
 */
package com.prisavia.canplugin.protocoles.autoguidageprotocole

fun interface VolantObserver {
    fun onVolantUpdate(state: VolantState)
}
