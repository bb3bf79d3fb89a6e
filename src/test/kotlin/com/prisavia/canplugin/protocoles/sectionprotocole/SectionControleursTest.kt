/*
 * Runs every section controller bridge through one scenario. It initialises the bridge and checks
 * the starting state Unity gets, then injects the controller's frames and waits for the expected
 * state line. Next it commands sections 1 and 3 in automatic mode, switches to manual and checks
 * that the automatic frames stop. Finally it disconnects and checks that nothing more reaches
 * Unity. Each bridge is wrapped in a Pont of function references, so verifier and suite hold the
 * scenario once and each test only gives frames and expected strings.
 */
package com.prisavia.canplugin.protocoles.sectionprotocole

import com.android.canbus.CanBusHelper
import com.prisavia.attendre
import com.prisavia.canplugin.CanPlugin
import com.prisavia.canplugin.protocoles.sectionprotocole.artec.ArtecBridge
import com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc5t.Fmc5tBridge
import com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc7t.Fmc7tBridge
import com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc7t_old.Fmc7tOldBridge
import com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc7t_oldfma.Fmc7tOldFmaBridge
import com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc9t.Fmc9tBridge
import com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmc9t2.Fmc9t2Bridge
import com.prisavia.canplugin.protocoles.sectionprotocole.fmc.fmcviconv2.FmcViconV2Bridge
import com.prisavia.canplugin.protocoles.sectionprotocole.kuhnquantrone.KuhnQuantronEBridge
import com.prisavia.canplugin.protocoles.sectionprotocole.radion.RadionBridge
import com.prisavia.canplugin.protocoles.sectionprotocole.routeur.RouteurBridge
import com.prisavia.canplugin.protocoles.sectionprotocole.sdminnovgps.SdmInnovGpsBridge
import com.prisavia.canplugin.protocoles.sectionprotocole.sulkyeconov.SulkyEconovBridge
import com.prisavia.canplugin.protocoles.sectionprotocole.vrow2.ViconRow2Bridge
import com.prisavia.envoyees
import com.prisavia.unity
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each section controller through its bridge, as Unity calls it. */
@RunWith(RobolectricTestRunner::class)
class SectionControleursTest {

    /**
     * Every bridge in this file sends its section command under this id.
     */
    private val idCommande = 0x18EFFFC0
    /** Sections 1 and 3 commanded: 0x05 in the first section byte. */
    private val commande = intArrayOf(1, 0, 1)

    @Before
    fun setUp() {
        // The plugin is reopened and both records cleared, so each controller's check sees only
        // its own traffic.
        CanPlugin.init(0, 115200, 250000)
        CanBusHelper.clearSent()
        UnityPlayer.clear()
    }

    /** "general|s0 … s15" with the given sections on. */
    private fun etat(general: Int, vararg allumees: Int) =
        "$general|" + IntArray(16) { if (it in allumees) 1 else 0 }.joinToString(" ")

    /**
     * Holds function references to one bridge's calls, so verifier can drive any controller the
     * same way.
     */
    private class Pont(
        val init: (String, String) -> Unit,
        val envoi: (IntArray) -> Unit,
        val auto: () -> Unit,
        val manuel: () -> Unit,
        val deconnexion: () -> Unit,
    )

    /**
     * Right after init Unity receives the starting state [depart]; frames from the tractor reach
     * Unity as [attendu]; the commanded sections go out in automatic mode as [octetsAuto]; manual
     * mode sends [envoiManuel] (if any) and stops those frames; after deconnexion nothing reaches
     * Unity.
     */
    private fun verifier(
        pont: Pont,
        trames: List<Pair<Int, IntArray>>,
        attendu: String,
        octetsAuto: String = "00 05 00 00",
        envoiManuel: String? = null,
        avantTrames: () -> Unit = {},
        depart: String = etat(-66),
    ) {
        pont.init("Sections", "Etat")
        try {
            // The first message is the state sent at init, before any frame; by default that is
            // general -66 with all 16 sections at 0.
            attendre(message = "état de départ") { unity("Sections", "Etat").isNotEmpty() }
            assertEquals(depart, unity("Sections", "Etat").first())
            suite(pont, trames, attendu, octetsAuto, envoiManuel, avantTrames)
        } finally {
            // Disconnecting in finally covers a failed check; on success suite has already
            // disconnected, so this is a second call.
            pont.deconnexion()
        }
    }

    private fun suite(
        pont: Pont,
        trames: List<Pair<Int, IntArray>>,
        attendu: String,
        octetsAuto: String,
        envoiManuel: String?,
        avantTrames: () -> Unit,
    ) {
        // Some controllers need a call before their frames; ViconRow2, for example, is put in
        // manual mode first.
        avantTrames()
        trames.forEach { (id, octets) -> CanBusHelper.receive(id, *octets) }
        // The failure message is built once, when the wait starts, so it lists the state lines
        // recorded at that point.
        attendre(message = attendu + " dans " + unity("Sections", "Etat")) { attendu in unity("Sections", "Etat") }

        // The sections are set before automatic mode so the first automatic frame already carries
        // 0x05.
        pont.envoi(commande)
        pont.auto()
        // The check uses "in" rather than last, since other frames may follow under the same id.
        attendre(message = octetsAuto) { octetsAuto in envoyees(idCommande) }

        pont.manuel()
        // Controllers that send a manual command must have it as their latest frame, while the
        // others only stop sending.
        if (envoiManuel != null) attendre(message = envoiManuel) { envoyees(idCommande).last() == envoiManuel }
        // The 300 ms lets a frame in flight land, and the count of automatic frames must then stay
        // the same for 600 ms.
        Thread.sleep(300)
        val apresManuel = envoyees(idCommande).count { it == octetsAuto }
        Thread.sleep(600)
        assertEquals(apresManuel, envoyees(idCommande).count { it == octetsAuto })

        pont.deconnexion()
        val recus = unity("Sections", "Etat")
        // A SectionBus notification with general 0 and every section off, plus a replay of the
        // controller's frames, must both leave Unity's record unchanged.
        SectionBus.notify(0, IntArray(16))
        trames.forEach { (id, octets) -> CanBusHelper.receive(id, *octets) }
        Thread.sleep(200)
        assertEquals(recus, unity("Sections", "Etat"))
    }

    /**
     * 05 in the second byte gives sections 0 and 2, and 01 in the third gives 8. Radion starts
     * with general 1 and its manual command is four zero bytes.
     */
    @Test
    fun radion() = verifier(
        Pont(RadionBridge::init, RadionBridge::envoiDonneesSection, RadionBridge::startModeAuto,
            RadionBridge::startModeManuel, RadionBridge::deconnexion),
        listOf(0x18EFC0B4 to intArrayOf(0, 0x05, 0x01, 0, 0, 0x80, 0xff)),
        etat(1, 0, 2, 8), envoiManuel = "00 00 00 00", depart = etat(1),
    )

    /**
     * This controller is switched to manual before its frames, and its manual command is 02 00.
     */
    @Test
    fun viconRow2() = verifier(
        Pont(ViconRow2Bridge::init, ViconRow2Bridge::envoiDonneesSection, ViconRow2Bridge::startModeAuto,
            ViconRow2Bridge::startModeManuel, ViconRow2Bridge::deconnexion),
        listOf(0x18EFFF82 to intArrayOf(0x8c, 0x2a, 0, 0, 0, 0, 0, 0), 0x18EF8182 to intArrayOf(0, 0, 0, 0, 0, 0x01)),
        etat(1, 0, 1), envoiManuel = "02 00", avantTrames = ViconRow2Bridge::startModeManuel,
    )

    /**
     * 80 in the third byte is section 15, and this controller also starts with general 1.
     */
    @Test
    fun kuhnQuantronE() = verifier(
        Pont(KuhnQuantronEBridge::init, KuhnQuantronEBridge::envoiDonneesSection, KuhnQuantronEBridge::startModeAuto,
            KuhnQuantronEBridge::startModeManuel, KuhnQuantronEBridge::deconnexion),
        listOf(0x18EFC0B4 to intArrayOf(0, 0x05, 0x80, 0, 0, 0, 0xff)),
        etat(1, 0, 2, 15), envoiManuel = "02 00", depart = etat(1),
    )

    /**
     * The second frame, 02 02, is what sets the general to 1, as codesDuGeneral checks directly.
     */
    @Test
    fun routeur() = verifier(
        Pont(RouteurBridge::init, RouteurBridge::envoiDonneesSection, RouteurBridge::startModeAuto,
            RouteurBridge::startModeManuel, RouteurBridge::deconnexion),
        listOf(0x18EFC0B4 to intArrayOf(0, 0x05, 0, 0, 0, 0, 0, 0xff), 0x18EFC0B4 to intArrayOf(0x02, 0x02)),
        etat(1, 0, 2), envoiManuel = "02 00",
    )

    /**
     * No manual command is expected here; only the automatic frames have to stop.
     */
    @Test
    fun fmc5t() = verifier(
        Pont(Fmc5tBridge::init, Fmc5tBridge::envoiDonneesSection, Fmc5tBridge::startModeAuto,
            Fmc5tBridge::startModeManuel, Fmc5tBridge::deconnexion),
        listOf(0x18EFFF80 to intArrayOf(0x81, 0, 0, 0, 0, 0, 0x00, 0), 0x18EF8185 to intArrayOf(0x88, 0, 0x50, 0x01, 0, 0, 0, 0)),
        etat(1, 0, 2, 4),
    )

    /**
     * A single frame carries both the general and the sections for this controller.
     */
    @Test
    fun fmc7t() = verifier(
        Pont(Fmc7tBridge::init, Fmc7tBridge::envoiDonneesSection, Fmc7tBridge::startModeAuto,
            Fmc7tBridge::startModeManuel, Fmc7tBridge::deconnexion),
        listOf(0x18EFFF80 to intArrayOf(0x81, 0, 0, 0, 0x14, 0x01, 0x02, 0)),
        etat(1, 0, 2, 6), envoiManuel = "02 00",
    )

    @Test
    fun fmc7tOld() = verifier(
        Pont(Fmc7tOldBridge::init, Fmc7tOldBridge::envoiDonneesSection, Fmc7tOldBridge::startModeAuto,
            Fmc7tOldBridge::startModeManuel, Fmc7tOldBridge::deconnexion),
        listOf(0x18EFFF80 to intArrayOf(0x81, 0, 0, 0, 0, 0, 0x01, 0), 0x18EF8183 to intArrayOf(0x88, 0, 0x28, 0x02, 0, 0, 0, 0)),
        etat(1, 0, 2, 6),
    )

    @Test
    fun fmc7tOldFma() = verifier(
        Pont(Fmc7tOldFmaBridge::init, Fmc7tOldFmaBridge::envoiDonneesSection, Fmc7tOldFmaBridge::startModeAuto,
            Fmc7tOldFmaBridge::startModeManuel, Fmc7tOldFmaBridge::deconnexion),
        listOf(0x18EFFF80 to intArrayOf(0x81, 0, 0, 0, 0, 0, 0x00, 0), 0x1CE68182 to intArrayOf(0, 0x98, 0, 0x01, 0x14, 0, 0, 0)),
        etat(1, 0, 2, 6),
    )

    @Test
    fun fmc9t() = verifier(
        Pont(Fmc9tBridge::init, Fmc9tBridge::envoiDonneesSection, Fmc9tBridge::startModeAuto,
            Fmc9tBridge::startModeManuel, Fmc9tBridge::deconnexion),
        listOf(0x18EFFF80 to intArrayOf(0x81, 0, 0, 0, 0x0a, 0x02, 0x00, 0)),
        etat(1, 0, 2, 8),
    )

    @Test
    fun fmc9t2() = verifier(
        Pont(Fmc9t2Bridge::init, Fmc9t2Bridge::envoiDonneesSection, Fmc9t2Bridge::startModeAuto,
            Fmc9t2Bridge::startModeManuel, Fmc9t2Bridge::deconnexion),
        listOf(0x18EFFF80 to intArrayOf(0x81, 0, 0, 0, 0, 0, 0x01, 0), 0x18EF8184 to intArrayOf(0x80, 0, 0x14, 0x04, 0, 0, 0, 0)),
        etat(1, 0, 2, 8),
    )

    @Test
    fun fmcViconV2() = verifier(
        Pont(FmcViconV2Bridge::init, FmcViconV2Bridge::envoiDonneesSection, FmcViconV2Bridge::startModeAuto,
            FmcViconV2Bridge::startModeManuel, FmcViconV2Bridge::deconnexion),
        listOf(0x18EFFF80 to intArrayOf(0x81, 0, 0, 0, 0x14, 0x01, 0x01, 0)),
        etat(1, 0, 2, 6),
    )

    @Test
    fun artec() {
        // After the shared scenario, this test checks what Artec sends on start after a
        // disconnection made in automatic mode.
        verifier(
            Pont(ArtecBridge::init, ArtecBridge::envoiDonneesSection, ArtecBridge::startModeAuto,
                ArtecBridge::startModeManuel, ArtecBridge::deconnexion),
            listOf(0x18EFC0B4 to intArrayOf(0, 0x05, 0x01, 0, 0, 0, 0xff), 0x63 to intArrayOf(0, 0, 0, 0x01, 0, 0)),
            etat(1, 0, 2, 8),
        )
        // Disconnected in automatic mode, it starts again in manual mode.
        ArtecBridge.init("Sections", "Etat")
        ArtecBridge.startModeAuto()
        // The disconnection happens right after going automatic, without switching to manual.
        ArtecBridge.deconnexion()
        Thread.sleep(100)
        // The 100 ms pause and the clear drop that session's frames, so only what the next init
        // sends is examined.
        CanBusHelper.clearSent()
        ArtecBridge.init("Sections", "Etat")
        try {
            attendre { envoyees(idCommande).isNotEmpty() }
            // The first frame after the new init is the manual command 02 00.
            assertEquals("02 00", envoyees(idCommande).first())
        } finally {
            ArtecBridge.deconnexion()
        }
    }

    /**
     * This uses the same frames as Routeur: sections come from the second byte and the general
     * from 02 02.
     */
    @Test
    fun sdmInnovGps() = verifier(
        Pont(SdmInnovGpsBridge::init, SdmInnovGpsBridge::envoiDonneesSection, SdmInnovGpsBridge::startModeAuto,
            SdmInnovGpsBridge::startModeManuel, SdmInnovGpsBridge::deconnexion),
        listOf(0x18EFC0B4 to intArrayOf(0, 0x05, 0, 0, 0, 0, 0xff), 0x18EFC0B4 to intArrayOf(0x02, 0x02)),
        etat(1, 0, 2), envoiManuel = "02 00",
    )

    /**
     * 03 in the second byte gives sections 0 and 1, and the frames come under 0x18EFC0B0.
     */
    @Test
    fun sulkyEconov() = verifier(
        Pont(SulkyEconovBridge::init, SulkyEconovBridge::envoiDonneesSection, SulkyEconovBridge::startModeAuto,
            SulkyEconovBridge::startModeManuel, SulkyEconovBridge::deconnexion),
        listOf(0x18EFC0B0 to intArrayOf(0, 0x03, 0, 0, 0, 0, 0xff)),
        etat(1, 0, 1), envoiManuel = "00 00 00 00", depart = etat(1),
    )
}
