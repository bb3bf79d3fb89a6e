package com.prisavia.pluginportserieandroid.android_serialport_api

import android.util.Log
import android_serialport_api.SerialPort
import java.io.File
import java.io.IOException
import java.io.InputStream

// Ouvre le port série, lit dans un thread dédié et transmet chaque lecture à onDataReceived,
// précédée d'un octet libre
abstract class SerialHelper(private val sPort: String, private val sBaudrate: String) {

    private var serialPort: SerialPort? = null
    private var inputStream: InputStream? = null
    private var lecture: ReadThread? = null

    @Throws(SecurityException::class, IOException::class, NumberFormatException::class)
    fun open() {
        // A baud rate that is not a decimal number throws NumberFormatException before any port is
        // opened.
        val port = SerialPort(File(sPort), sBaudrate.toInt(), 0)
        serialPort = port
        inputStream = port.inputStream
        lecture = ReadThread().also { it.start() }
    }

    /**
     * The reader stops on the interrupt or, at its next pass, on finding inputStream null.
     */
    fun close() {
        lecture?.interrupt()
        lecture = null
        serialPort?.close()
        serialPort = null
        inputStream = null
    }

    protected abstract fun onDataReceived(comRecData: ByteArray?)

    private inner class ReadThread : Thread() {
        override fun run() {
            // The buffer is reused, but each callback gets its own copy, so a later read never
            // changes data already passed on. At most 511 bytes come per read.
            val buffer = ByteArray(512)
            try {
                while (!isInterrupted) {
                    val input = inputStream ?: return
                    // Only what is already there is read, so close() never waits on a blocked read.
                    if (input.available() > 0) {
                        // The readers skip byte 0 of each block, so what was read goes after it.
                        val size = input.read(buffer, 1, buffer.size - 1)
                        if (size > 0) onDataReceived(buffer.copyOf(size + 1))
                    }
                    sleep(50)
                }
            } catch (e: InterruptedException) {
                // close() a demandé l'arrêt
            } catch (e: IOException) {
                // An IOException ends the reader for good; the port stays open until close().
                Log.e("SerialHelper", "Lecture du port $sPort interrompue", e)
            }
        }
    }
}
