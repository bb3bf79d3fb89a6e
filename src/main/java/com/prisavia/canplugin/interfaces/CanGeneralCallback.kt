/*
 * Single-method listener that receives each CAN reading as a text message.
 */
package com.prisavia.canplugin.interfaces

interface CanGeneralCallback {
    fun onLectureCanCallback(message: String)
}
