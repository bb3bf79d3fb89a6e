package com.prisavia.pluginportserieandroid

import com.prisavia.attendre
import com.prisavia.pluginportserieandroid.android_serialport_api.CallbackManager
import com.prisavia.pluginportserieandroid.android_serialport_api.PortSerieCallback
import com.prisavia.pluginportserieandroid.android_serialport_api.SerialData
import com.prisavia.pluginportserieandroid.bridge.SerialDataBridge
import com.prisavia.unity
import com.unity3d.player.UnityPlayer
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 11 and 12 on a FIFO standing for the serial device; each write is one read of the port. */
@RunWith(RobolectricTestRunner::class)
class PortSerieTest {

    private lateinit var port: File
    private lateinit var sortie: FileOutputStream

    @Before
    fun setUp() {
        UnityPlayer.clear()
        // createTempFile gives a free, unique name; the file is deleted so that mkfifo, which
        // fails on an existing path, can create the FIFO there.
        port = File.createTempFile("ttyS", "")
        port.delete()
        // This needs mkfifo on the host; exit code 0 means the FIFO was made.
        assertEquals(0, ProcessBuilder("mkfifo", port.path).start().waitFor())
    }

    @After
    fun tearDown() {
        sortie.close()
        port.delete()
    }

    /** Writes one chunk as the device sends it. */
    private fun ecrire(texte: String) {
        sortie.write(texte.toByteArray())
        sortie.flush()
    }

    @Test
    fun nmeaVersUnity() {
        val rmc = "\$GPRMC,101530.00,A,4648.2210,N,00121.7740,W,5.20,88.4,140925,,,A*4B"
        val vtg = "\$GPVTG,88.4,T,,M,5.20,N,9.63,K,A*32"
        val pont = SerialDataBridge(port.path, "4800", "Gps", "Nmea")
        // The reader opens first, because opening a FIFO for writing blocks until some process has
        // it open for reading.
        pont.open()
        sortie = FileOutputStream(port)
        try {
            // The GGA sentence's checksum is wrong (75 is right); the VTG sentence comes in two writes.
            ecrire("$rmc\r\n\$GPGGA,101530.00,4648.2210,N,00121.7740,W,1,08,0.9,120.5,M,47.0,M,,*57\r\n" +
                "ligne simple\r\n${vtg.take(18)}")
            // Waits for the RMC sentence and "ligne simple"; the GGA sentence is dropped and the
            // first VTG half is held until its line ends.
            attendre { unity("Gps", "Nmea").size >= 2 }
            // drop(18) sends the rest of what take(18) cut, so the VTG sentence is joined whole.
            ecrire("${vtg.drop(18)}\r\n")
            attendre { unity("Gps", "Nmea").size >= 3 }
            assertEquals(listOf(rmc, "ligne simple", vtg), unity("Gps", "Nmea"))
        } finally {
            pont.close()
        }
        // Once closed nothing is read (with no reader left, the FIFO may refuse the write).
        runCatching { ecrire("apres\n") }
        // Leaves time for a late read to reach Unity before checking that none did.
        Thread.sleep(200)
        assertEquals(3, unity("Gps", "Nmea").size)
    }

    @Test
    fun reglesNmea_sommeEtFinsDeLigne() {
        val pont = SerialDataBridge(port.path, "115200", "Gps", "Regles")
        pont.open()
        sortie = FileOutputStream(port)
        try {
            // Checksum in either case, a lone \r ending a line; no "*", "*" right after "$" or with
            // one digit is refused.
            ecrire("\$GPTXT,x*1b\r\$GPZDA,1\n\$*00\n\$AB*0\nfin\n")
            // "fin" is written last, so once it is there every earlier line has been handled.
            attendre { "fin" in unity("Gps", "Regles") }
            // The lone \r ends the GPTXT line, so it is not joined to the GPZDA text that follows.
            assertEquals(listOf("\$GPTXT,x*1b", "fin"), unity("Gps", "Regles"))
        } finally {
            pont.close()
        }
    }

    @Test
    fun texteVersLesEcouteurs() {
        val recu = CopyOnWriteArrayList<String>()
        val ecouteur = object : PortSerieCallback {
            override fun onLecturePortSerieCallback(comRecData: String) { recu.add(comRecData) }
        }
        CallbackManager.registerPortSerieListener(ecouteur)
        // SerialData is used with no bridge; its readings go to the listeners registered with
        // CallbackManager.
        val serie = SerialData(port.path, "9600")
        serie.open()
        sortie = FileOutputStream(port)
        try {
            // There is no line ending: one read reaches the listeners as written.
            ecrire("VITESSE=12.5 km/h")
            attendre { recu.isNotEmpty() }
            assertEquals(listOf("VITESSE=12.5 km/h"), recu)
            // Readings that follow each other closely reach the listeners in the same order.
            recu.clear()
            // Notifies directly, without the port, so that only the ordering is checked.
            repeat(100) { CallbackManager.notifyPortSerieListeners("$it") }
            attendre { recu.size == 100 }
            assertEquals((0 until 100).map { "$it" }, recu)
        } finally {
            serie.close()
            // CallbackManager is reached without an instance, so the listener would stay
            // registered after this test unless it is removed.
            CallbackManager.unregisterPortSerieListener(ecouteur)
        }
    }
}
