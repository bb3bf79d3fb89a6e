package com.prisavia.canplugin.gpio

/**
 * Interface de callback pour CAN/GPIO.
 */
fun interface OnGpioPressedListener {
    /**
     * Called on an IO thread, not the main thread.
     */
    fun onPressed()
}
