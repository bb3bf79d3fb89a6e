/*
 * Drives UsbSerieAndroid through Robolectric's UsbManager, with ShadowConnexionSerie turning bulk
 * transfers into two shared queues. The test checks the answers when no device is attached, then
 * adds a device with a control and a data interface. It shows that granting permission changes
 * what getInterfaceName reports. Then it connects, queues bytes toward the host so the
 * DataCallback receives them, writes bytes out and disconnects, after which no more data is
 * delivered.
 */
package com.prisavia.pluginusbserieandroid

import android.app.Activity
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.prisavia.appareilUsb
import com.prisavia.attendre
import com.prisavia.pluginusbserieandroid.interfaces.DataCallback
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/**
 * Robolectric's connection writes every bulk transfer to its outgoing stream; this one plays the
 * device: IN transfers read what the device sends, OUT transfers reach the device.
 */
@Implements(android.hardware.usb.UsbDeviceConnection::class)
class ShadowConnexionSerie : ShadowUsbDeviceConnection() {
    /**
     * Shared by every shadowed connection in the run and never cleared in this file, so items left
     * by one test remain for the next.
     */
    companion object {
        /**
         * Chunks queued by the test, each returned whole by one IN transfer.
         */
        val versHote = LinkedBlockingQueue<ByteArray>()
        /**
         * Text of each OUT transfer, in the order written.
         */
        val versAppareil = CopyOnWriteArrayList<String>()
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // An OUT transfer always succeeds in full: its first length bytes are recorded as text and
        // length is returned.
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            versAppareil.add(String(buffer, 0, length))
            return length
        }
        // An IN transfer waits up to its own timeout for a queued chunk; with none queued it
        // returns -1.
        val donnees = versHote.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        // The chunk is copied from offset 0 and its full size returned, so each chunk must fit in
        // buffer or copyInto throws.
        donnees.copyInto(buffer)
        return donnees.size
    }
}

/** Job 13: a USB serial device as Unity drives it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowConnexionSerie::class])
class UsbSerieAndroidTest {

    @Test
    fun usbSerie() {
        val activite = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recu = CopyOnWriteArrayList<String>()
        val usb = UsbSerieAndroid(activite, object : DataCallback {
            override fun onDataReceived(data: String) { recu.add(data) }
        })
        // With no device attached the list is null rather than empty, and deconnexion still
        // answers its message.
        assertNull(usb.getListeUsb())
        assertEquals("Vous n'\u00eates connect\u00e9 \u00e0 aucun p\u00e9riph\u00e9rique ! \n", usb.deconnexion())

        // Address 0x81 has the USB IN direction bit set and 0x02 does not, giving one bulk (type
        // 2) IN endpoint and one bulk OUT endpoint.
        val donnees = UsbInterface(0, 0, "donnees", 10, 0, 0).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x02, 2, 64, 0)))
        }
        // The control interface has a single interrupt (type 3) IN endpoint at 0x83.
        val controle = UsbInterface(1, 0, "controle", 2, 2, 1).apply { setEndpoints(arrayOf(UsbEndpoint(0x83, 3, 8, 10))) }
        val appareil = appareilUsb("Capteur", controle, donnees)
        val manager = activite.getSystemService(UsbManager::class.java)!!
        shadowOf(manager).addOrUpdateUsbDevice(appareil, false)
        assertArrayEquals(arrayOf("Capteur"), usb.getListeUsb())
        // Without permission the answer is -1. With permission it becomes 1, the value then passed
        // to connexion.
        assertArrayEquals(intArrayOf(-1), usb.getInterfaceName(0))
        shadowOf(manager).addOrUpdateUsbDevice(appareil, true)
        assertArrayEquals(intArrayOf(1), usb.getInterfaceName(0))

        assertEquals("-> Connexion au p\u00e9riph\u00e9rique r\u00e9ussi ! (1)\n", usb.connexion(1))
        try {
            // The bytes arrive through a later IN transfer, not during this call, so the callback
            // is awaited with attendre.
            ShadowConnexionSerie.versHote.add("12.5;OK".toByteArray())
            attendre { recu == listOf("12.5;OK") }
            // ecrireDonnees returns the count reported by the OUT transfer: 4 for "PING".
            assertEquals(4, usb.ecrireDonnees("PING".toByteArray()))
            assertEquals(listOf("PING"), ShadowConnexionSerie.versAppareil)
        } finally {
            assertEquals("-> D\u00e9connexion du p\u00e9riph\u00e9rique USB ! \n", usb.deconnexion())
        }
        // Bytes queued after the disconnect must not reach the callback, and the 200 ms pause
        // leaves time for any delivery to show up.
        ShadowConnexionSerie.versHote.add("apres".toByteArray())
        Thread.sleep(200)
        assertEquals(1, recu.size)
    }
}
