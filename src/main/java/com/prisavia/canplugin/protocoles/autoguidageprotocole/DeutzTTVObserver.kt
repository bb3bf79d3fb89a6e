package com.prisavia.canplugin.protocoles.autoguidageprotocole

interface DeutzTTVObserver {
    /**
     * Called on whichever thread calls AutoguidageBus.notify.
     */
    fun onDeutzTTVUpdate(state: DeutzTTVState)
}
