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
        port = File.createTempFile("ttyS", "")
        port.delete()
        assertEquals(0, ProcessBuilder("mkfifo", port.path).start().waitFor())
    }

    @After
    fun tearDown() {
        sortie.close()
        port.delete()
    }

    /** Writes one chunk; the port's first byte of each read is skipped, so one is put in front. */
    private fun ecrire(texte: String) {
        sortie.write(("#$texte").toByteArray())
        sortie.flush()
    }

    @Test
    fun nmeaVersUnity() {
        val pont = SerialDataBridge(port.path, "115200", "Gps", "Nmea")
        pont.open()
        sortie = FileOutputStream(port)
        try {
            ecrire("\$AB*03\r\n\$AB*04\r\n\$GPZDA,1\r\nligne simple\r\n\$GPTXT,par")
            attendre { unity("Gps", "Nmea") == listOf("\$AB*03", "ligne simple") }
            ecrire("tie,OK*50\r\n")
            attendre { unity("Gps", "Nmea").last() == "\$GPTXT,partie,OK*50" }
        } finally {
            pont.close()
        }
        // Once closed nothing is read (with no reader left, the FIFO may refuse the write).
        runCatching { ecrire("apres\n") }
        Thread.sleep(200)
        assertEquals(3, unity("Gps", "Nmea").size)
    }

    @Test
    fun reglesNmea_sommeEtFinsDeLigne() {
        val pont = SerialDataBridge(port.path, "115200", "Gps", "Regles")
        pont.open()
        sortie = FileOutputStream(port)
        try {
            // Checksum in either case, a lone \r ending a line; "*" right after "$" or with one
            // digit is refused.
            ecrire("\$GPTXT,x*1b\r\$*00\n\$AB*0\nfin\n")
            attendre { "fin" in unity("Gps", "Regles") }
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
        val serie = SerialData(port.path, "9600")
        serie.open()
        sortie = FileOutputStream(port)
        try {
            ecrire("bonjour")
            attendre { recu == listOf("bonjour") }
        } finally {
            serie.close()
            CallbackManager.unregisterPortSerieListener(ecouteur)
        }
    }
}
