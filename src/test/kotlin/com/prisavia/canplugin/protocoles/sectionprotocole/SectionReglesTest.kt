/*
 * Checks section protocol rules mostly by calling parse and command methods directly on the
 * protocol objects and reading their public fields. The rules covered are section bit order,
 * frames left aside for a wrong id or length, and the codes for the general state. The first test
 * goes through the older SdmInnovGps class with a CallbackManager listener instead of Unity.
 * Because these objects keep their fields between calls, tests set the field they check before
 * parsing.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole

import com.android.canbus.CanBusHelper
import com.prisavia.attendre
import com.prisavia.canplugin.CallbackManager
import com.prisavia.canplugin.CanPlugin
import com.prisavia.canplugin.interfaces.SectionCallback
import com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc7t.Fmc7t
import com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc9t2.Fmc9t2
import com.prisavia.canplugin.protocoles.sectionprotocole.radion.Radion
import com.prisavia.canplugin.protocoles.sectionprotocole.routeur.Routeur
import com.prisavia.canplugin.protocoles.sectionprotocole.vrow2.ViconRow2
import com.prisavia.canplugin.sectionprotocole.SdmInnovGps
import com.prisavia.envoyees
import com.prisavia.verifierArret
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SectionReglesTest {

    /**
     * Builds a 16-entry array with 1 at each listed index and 0 elsewhere.
     */
    private fun sections(vararg allumees: Int) = IntArray(16) { if (it in allumees) 1 else 0 }

    /** Job 10: the older SdmInnovGps class, its state reaching CallbackManager's section listeners. */
    @Test
    fun sdmInnovGpsAncienneApi() {
        CanPlugin.init(0, 115200, 250000)
        CanBusHelper.clearSent()
        val recu = CopyOnWriteArrayList<String>()
        val ecouteur = object : SectionCallback {
            override fun onEtatGeneralChange(general: Int) { recu.add("general $general") }
            override fun onEtatSectionChange(section: IntArray) { recu.add(section.joinToString(" ")) }
        }
        CallbackManager.registerSectionListener(ecouteur)
        val sdm = SdmInnovGps()
        try {
            // A second init keeps a single CAN listener.
            sdm.initSdmPlugin()
            sdm.initSdmPlugin()
            CanBusHelper.receive(0x18EFC0B4, 0, 0x05, 0, 0, 0, 0, 0xff)
            attendre { sections(0, 2).joinToString(" ") in recu }
            CanBusHelper.receive(0x18EFC0B4, 0x02, 0x02)
            attendre { "general 1" in recu }
            // Frames close together are applied in arrival order: the second of each pair stands.
            for (tour in 1..30) {
                CanBusHelper.receive(0x18EFC0B4, 0, 0x01, 0, 0, 0, 0, 0xff)
                // An odd tour gives 2 + 1 × 2 = 4, which is bit 2 and so sections(2); an even tour
                // gives 2, which is bit 1 and so sections(1).
                CanBusHelper.receive(0x18EFC0B4, 0, 2 + tour % 2 * 2, 0, 0, 0, 0, 0xff)
                // Waiting on recu.last() fails if the first frame of a pair is applied after the
                // second.
                attendre(message = "tour $tour") { recu.last() == sections(1 + tour % 2).joinToString(" ") }
            }

            sdm.envoiDonneesSection(intArrayOf(1, 0, 1))
            sdm.startModeAutoSdmInnovGpsThread()
            // containsAll is used because automatic mode sends both 02 01 and the periodic section
            // frame.
            attendre { envoyees(0x18EFFFC0).containsAll(listOf("02 01", "00 05 00 00")) }
            sdm.startModeManuelSdmInnovGpsThread()
            // No wait is needed because 02 00 is already on the bus when the call returns.
            assertEquals("02 00", envoyees(0x18EFFFC0).last())
            verifierArret(0x18EFFFC0)
        } finally {
            sdm.deconnexionSdmInnovGps()
        }
        val avant = recu.toList()
        // 02 00 would set the general to 0, so "general 0" would appear if this frame were still
        // being heard.
        CanBusHelper.receive(0x18EFC0B4, 0x02, 0x00)
        Thread.sleep(200)
        assertEquals(avant, recu.toList())
        // Nor was that frame read while disconnected: the next init has nothing new to tell.
        sdm.initSdmPlugin()
        Thread.sleep(200)
        sdm.deconnexionSdmInnovGps()
        assertEquals(avant, recu.toList())
        CallbackManager.unregisterSectionListener(ecouteur)
    }

    @Test
    fun ordreDesBits_completementEtCoupureA16() {
        // Section 1 is bit 0 of the first byte, section 9 bit 0 of the second.
        Routeur.envoiDonneesSection(intArrayOf(1, 0, 1, 0, 0, 0, 0, 0, 1))
        // Entries 1 and 3 give 0x05 in the second element and entry 9 gives 0x01 in the third,
        // while the first and last elements stay 0.
        assertArrayEquals(intArrayOf(0, 0x05, 0x01, 0), Routeur.setSection)
        Fmc9t2.envoiDonneesSection(intArrayOf(0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1))
        // Entries 8 and 16 are bit 7 of each byte, which gives 0x80 and 0x80.
        assertArrayEquals(intArrayOf(0, 0x80, 0x80, 0), Fmc9t2.setSection)
        // Past 16 entries nothing is sent; ViconRow2 only carries the first eight.
        Routeur.envoiDonneesSection(IntArray(20) { 1 })
        // 20 ones give ff ff, carrying only the first 16 entries.
        assertArrayEquals(intArrayOf(0, 0xff, 0xff, 0), Routeur.setSection)
        ViconRow2.setSections(IntArray(16) { 1 })
        assertArrayEquals(intArrayOf(0, 0xff, 0, 0), ViconRow2.setSectionCmd)
        // Reading goes the other way round: 05 80 gives sections 1, 3 and 16.
        Routeur.parseTrame("\$18efc0b4,8,00 05 80 00 00 00 00 ff")
        // 05 sets indexes 0 and 2, and 80 sets index 15.
        assertArrayEquals(sections(0, 2, 15), Routeur.etatSection)
    }

    @Test
    fun tramesDAutreIdOuLongueurLaisseesDeCote() {
        // The field is set first, so an unchanged value afterwards shows the frames below were
        // ignored.
        Radion.etatSection = sections(3)
        Radion.parseTrame("\$18efc0b5,7,00 05 00 00 00 80 ff")
        // A declared length of 8 against Radion's 7 is left aside, even though eight bytes follow.
        Radion.parseTrame("\$18efc0b4,8,00 05 00 00 00 80 ff 00")
        // With 00 instead of 80 in the sixth byte, the frame is left aside as well.
        Radion.parseTrame("\$18efc0b4,7,00 05 00 00 00 00 ff")
        // A frame shorter than its length is left aside too.
        Radion.parseTrame("\$18efc0b4,7,00 05 00")
        assertArrayEquals(sections(3), Radion.etatSection)
        Radion.parseTrame("\$18efc0b4,7,00 05 00 00 00 80 ff")
        assertArrayEquals(sections(0, 2), Radion.etatSection)

        Fmc9t2.etatSection = sections(3)
        // This frame declares 8 bytes but carries seven; the next two differ only in the first
        // byte, 81, and in the id, 18ef8186.
        Fmc9t2.parseTrameFmc9T2("\$18ef8185,8,80 00 04 00 00 00 00")
        Fmc9t2.parseTrameFmc9T2("\$18ef8185,8,81 00 04 00 00 00 00 00")
        Fmc9t2.parseTrameFmc9T2("\$18ef8186,8,80 00 04 00 00 00 00 00")
        assertArrayEquals(sections(3), Fmc9t2.etatSection)
    }

    @Test
    fun codesDuGeneral() {
        Routeur.general = -66
        // 02 02 gives 1, 02 05 leaves it at 1, and 02 00 gives 0.
        Routeur.parseTrame("\$18efc0b4,2,02 02")
        assertEquals(1, Routeur.general)
        Routeur.parseTrame("\$18efc0b4,2,02 05")
        assertEquals(1, Routeur.general)
        Routeur.parseTrame("\$18efc0b4,2,02 00")
        assertEquals(0, Routeur.general)

        // FMC: byte 6 at 0 or 1 is on, 2 or 3 off; Fmc7t reads them the other way and turns every
        // section off with the general.
        Fmc9t2.parseTrameFmc9T2("\$18efff80,8,81 00 00 00 00 00 03 00")
        assertEquals(0, Fmc9t2.general)
        Fmc9t2.parseTrameFmc9T2("\$18efff80,8,81 00 00 00 00 00 01 00")
        assertEquals(1, Fmc9t2.general)
        // For Fmc7t, 01 in the seventh byte gives general 0 and clears etatSection to all zeros.
        Fmc7t.parseTrameModeManuel("\$18efff80,8,81 00 00 00 14 01 01 00")
        assertEquals(0, Fmc7t.general)
        assertArrayEquals(IntArray(16), Fmc7t.etatSection)
    }
}
