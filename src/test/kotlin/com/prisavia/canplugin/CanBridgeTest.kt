package com.prisavia.canplugin

import com.android.canbus.CanBusHelper
import com.prisavia.attendre
import com.prisavia.envoyees
import com.prisavia.unity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CanBridgeTest {

    @Test
    fun lienCan_tramesVersUnity_envoi_version_deconnexion() {
        CanBridge.initCanPlugin(0, 115200, 250000, "Can", "Lecture", "Init")
        attendre { unity("Can", "Init") == listOf("0") }

        CanBusHelper.receive(0x123, 0x01, 0xff)
        // Frame 0x123 with two bytes comes out as "$123,2,01 ff" followed by a newline, made of
        // the hex id, the byte count and the bytes in lower-case hex.
        attendre { unity("Can", "Lecture") == listOf("\$123,2,01 ff\n") }

        CanBridge.envoiDonneesCan(3, 0x18EFFFC0, intArrayOf(2, 1, 0xA0), "Can", "Envoi")
        assertEquals(listOf("0"), unity("Can", "Envoi"))
        assertEquals(listOf("02 01 a0"), envoyees(0x18EFFFC0))

        CanBridge.getCanVersion("Can", "Version")
        assertEquals(1, unity("Can", "Version").size)

        CanBridge.deconnexion("Can", "Deconnexion")
        attendre { unity("Can", "Deconnexion") == listOf("0") }
        CanBusHelper.receive(0x124, 0x02)
        Thread.sleep(100)
        // The count stays at 1 because frame 0x124, received after disconnection, is not passed on
        // to Unity.
        assertEquals(1, unity("Can", "Lecture").size)
    }
}
