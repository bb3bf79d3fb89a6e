/*
 * Contract for receiving incoming data delivered as a text string.
 */
package com.prisavia.pluginusbserieandroid.interfaces

interface DataCallback
{
    fun onDataReceived(data: String)
}
