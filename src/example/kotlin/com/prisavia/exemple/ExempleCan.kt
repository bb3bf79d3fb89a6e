package com.prisavia.exemple

import android.os.Looper
import com.android.canbus.CanBusHelper
import com.prisavia.canplugin.CanBridge
import com.prisavia.canplugin.protocoles.autoguidageprotocole.volant.VolantBridge
import com.prisavia.canplugin.protocoles.sectionprotocole.sdminnovgps.SdmInnovGpsBridge
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays Unity's part through the real bridges: opens the CAN link, starts the SDM section
 * controller and the steering wheel, pushes the frames of the file named by -Dtrames (one frame a
 * line: hex id, then the hex data bytes) through the CAN stand-in, sends one section command and
 * one steering command, then prints what went out on the bus. What Unity receives is printed by
 * the UnityPlayer stand-in as it arrives.
 */
@RunWith(RobolectricTestRunner::class)
class ExempleCan {

    private fun patienter(ms: Long) {
        val fin = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun exemple() {
        val fichier = File(System.getProperty("trames") ?: error("Fichier de trames : -Dtrames=FICHIER"))
        CanBridge.initCanPlugin(0, 115200, 250000, "Unity", "LectureCan", "InitCan")
        patienter(300)
        SdmInnovGpsBridge.init("Unity", "Sections")
        VolantBridge.initVolant("Unity", "Volant")

        // Lines are trimmed first, so blank lines and indented lines starting with # are skipped
        // as well.
        for (ligne in fichier.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            // Splits at the first comma only: "18EFC0B4, 00 05 00" gives id 0x18EFC0B4 and the
            // bytes 00, 05, 00. A line without a comma throws here.
            val (id, octets) = ligne.split(",", limit = 2)
            CanBusHelper.receive(id.toInt(16), *octets.trim().split(Regex("\\s+")).map { it.toInt(16) }.toIntArray())
        }
        patienter(500)

        // Sections 1 and 3 are set before automatic mode starts, so its frames carry them.
        SdmInnovGpsBridge.envoiDonneesSection(intArrayOf(1, 0, 1))
        SdmInnovGpsBridge.startModeAuto()
        VolantBridge.degresGauche(10)
        patienter(300)
        SdmInnovGpsBridge.startModeManuel()

        println("Sur le bus :")
        CanBusHelper.sent().forEach { println("  -> $it") }
        SdmInnovGpsBridge.deconnexion()
        VolantBridge.deconnexionVolant()
        CanBridge.deconnexion("Unity", "DeconnexionCan")
        patienter(200)
    }
}
