package com.prisavia.canplugin.protocoles.autoguidageprotocole

interface VolantObserver {
    /**
     * Called on whichever thread calls AutoguidageBus.notify.
     */
    fun onVolantUpdate(state: VolantState)
}
