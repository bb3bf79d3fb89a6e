/*
 * Callback that AutoguidageBus invokes synchronously for each Autoguide2State notification.
 */
package com.prisavia.canplugin.protocoles.autoguidageprotocole

fun interface Autoguide2Observer {
    fun onAutoguide2Update(state: Autoguide2State)
}
