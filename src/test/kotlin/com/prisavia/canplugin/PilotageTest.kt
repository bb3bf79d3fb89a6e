package com.prisavia.canplugin

import android.os.Looper
import com.android.canbus.CanBusHelper
import com.prisavia.attendre
import com.prisavia.canplugin.gpio.GpioPlugin
import com.prisavia.canplugin.interfaces.VolantCallback
import com.prisavia.canplugin.protocoles.autoguidageprotocole.autoguide2.Autoguide2Bridge
import com.prisavia.canplugin.protocoles.autoguidageprotocole.deutz_ttv.DeutzTTVBridge
import com.prisavia.canplugin.protocoles.autoguidageprotocole.volant.VolantBridge
import com.prisavia.canplugin.vitesses.isogbsd.ProtocoleIsoGBSD
import com.prisavia.canplugin.vitesses.j1939.ProtocoleJ1939
import com.prisavia.canplugin.vitesses.pwmtablette.PwmBridge
import com.prisavia.canplugin.vitesses.teejet.ProtocoleTeejetVitesse
import com.prisavia.envoyees
import com.prisavia.unity
import com.prisavia.verifierArret
import com.unity3d.player.UnityPlayer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2 to 8: PWM, GPIO, speed broadcasts and steering, as Unity calls them. */
@RunWith(RobolectricTestRunner::class)
class PilotageTest {

    @Before
    fun setUp() {
        CanPlugin.init(0, 115200, 250000)
        // Both records are cleared after init, so frames or messages from init or from an earlier
        // test are not counted.
        CanBusHelper.clearSent()
        UnityPlayer.clear()
    }

    @Test
    fun pwmEtVitesse() {
        PwmBridge.setPWMSwitch(1, "Pwm", "Switch")
        attendre { unity("Pwm", "Switch") == listOf("0") }
        assertEquals(1, CanBusHelper.pwmSwitch)
        PwmBridge.setPWMValue(0, 30, 100, "Pwm", "Valeur")
        attendre { unity("Pwm", "Valeur") == listOf("0") }
        assertArrayEquals(intArrayOf(0, 30, 100), CanBusHelper.pwm)
        // 1000 pulses at 5: 1.39 Hz, rounded up.
        PwmBridge.setVitesse(1000, 5f, "Pwm", "Vitesse")
        attendre { unity("Pwm", "Vitesse") == listOf("0") }
        // The arithmetic is 5 × 1000 / 3600 ≈ 1.39, which rounds up to 2, and setVitesse also
        // changes the middle value from 30 to 50.
        assertArrayEquals(intArrayOf(0, 50, 2), CanBusHelper.pwm)
        PwmBridge.setVitesse(1000, -3f, "Pwm", "Vitesse")
        // The test waits for a second reply because the first "0" is already in the record.
        attendre { unity("Pwm", "Vitesse").size == 2 }
        // At -3 the value is 1, not 0 or negative; 3 × 1000 / 3600 ≈ 0.83 would also round up to
        // 1.
        assertArrayEquals(intArrayOf(0, 50, 1), CanBusHelper.pwm)
    }

    @Test
    fun boutonGpio_appuiFiltreParLeDebounce() {
        val appuis = AtomicInteger()
        val horloge = shadowOf(Looper.getMainLooper())
        // The pin is held while the monitor's clock runs, 50 ms at a time.
        fun tenir(valeur: Int, pas: Int = 10, tant: () -> Boolean = { true }) {
            // Sets the pin, then runs up to pas rounds of 20 ms of real sleep plus 50 ms of looper
            // time. It stops early once tant turns false, so a press is counted without waiting
            // out every round.
            CanPlugin.setGpioValue(7, valeur)
            var n = 0
            while (n++ < pas && tant()) {
                Thread.sleep(20)
                horloge.idleFor(Duration.ofMillis(50))
            }
        }
        val gpio = GpioPlugin()
        gpio.setListener { appuis.incrementAndGet() }
        // Pin 7 is low before monitoring starts, so holding it at 1 below is a change the monitor
        // can see.
        CanPlugin.setGpioValue(7, 0)
        gpio.startButtonMonitor(7, 10, 200, true)
        try {
            // Holds for up to 250 rounds, or 12.5 s of looper time, and stops as soon as the first
            // press is counted.
            tenir(1, 250) { appuis.get() < 1 }
            assertEquals(1, appuis.get())
            // Releases the pin for 10 rounds, or 500 ms of looper time, so the next hold counts as
            // a new press rather than the same one.
            tenir(0)
            tenir(1, 250) { appuis.get() < 2 }
            assertEquals(2, appuis.get())
            tenir(0)
            // A bounce shorter than the debounce does not count.
            CanPlugin.setGpioValue(7, 1)
            // The pin stays at 1 only for 100 ms of wall time, and the looper clock is not
            // advanced meanwhile, so no press is counted.
            Thread.sleep(100)
            tenir(0)
            assertEquals(2, appuis.get())
        } finally {
            // The monitor is stopped in finally so it does not keep polling pin 7 during later
            // tests.
            gpio.stopButtonMonitor()
        }
        // Holding the pin high for 500 ms of looper time after stopButtonMonitor adds no press.
        tenir(1)
        assertEquals(2, appuis.get())
    }

    @Test
    fun vitesseDiffuseeSurLeBus() {
        // The speeds are set before start, so the first broadcast already carries 36.
        ProtocoleIsoGBSD.setVitesse(36f)
        ProtocoleJ1939.setVitesse(36f)
        ProtocoleTeejetVitesse.setVitesse(36f)
        ProtocoleIsoGBSD.start()
        ProtocoleJ1939.start()
        ProtocoleTeejetVitesse.start()
        // 36 km/h: 10000 mm/s (0x2710), or 9216 in 1/256 km/h (0x2400), low byte first.
        attendre { envoyees(0x18FE4926).count { it == "10 27 00 00 00 00 ff fd" } >= 2 }
        // Waiting for at least two copies of each frame shows the broadcast repeats rather than
        // being sent once at start.
        attendre { envoyees(0x18FEE826).count { it == "00 00 00 24 ff ff 2b 4e" } >= 2 }
        attendre { envoyees(0x018EFFC0).count { it == "0a 10 27 00 00 00 00 00" } >= 2 }
        ProtocoleIsoGBSD.stop()
        ProtocoleJ1939.stop()
        ProtocoleTeejetVitesse.stop()
        // verifierArret lets frames already in flight land for 300 ms, then requires the count to
        // stay the same for 400 ms more.
        verifierArret(0x18FE4926)
        verifierArret(0x18FEE826)
        verifierArret(0x018EFFC0)
    }

    @Test
    fun volant() {
        // Unity receives one "|"-separated state line per change, under game object "Volant" and
        // method "Etat".
        VolantBridge.initVolant("Volant", "Etat")
        try {
            CanBusHelper.receive(0x7000001, 0xff, 0x06, 0x00, 0x0a, 0x00, 0x01, 0x00, 0x03)
            // Bytes ff 06 read as a signed 16-bit value give -250 in the first field. The last
            // byte 03 is the mode, 01 in the sixth byte is the detection, and 00 0a gives the
            // final field 10. Fields not yet reported show as null.
            attendre { "-250|3|1|null|null|null|10" in unity("Volant", "Etat") }
            CanBusHelper.receive(0x5800001, 0x60, 0x0F, 0x21, 0x01, 0x2d, 0, 0, 0)
            // The reply 60 0f 21 01 carries 0x2d = 45 into the fifth field; 0f 21 01 is the same
            // index that requeteTemperature sends after 40.
            attendre { "-250|3|1|null|45|null|10" in unity("Volant", "Etat") }

            VolantBridge.modeAutomatique()
            // Automatic mode takes two commands; takeLast(2) checks they were sent back to back
            // and in this order.
            attendre { envoyees(0x6000001).takeLast(2) == listOf("23 0c 20 09 00 00 00 00", "23 0d 20 01 00 00 00 00") }
            VolantBridge.modeManuel()
            attendre { envoyees(0x6000001).last() == "23 0c 20 01 00 00 00 00" }
            VolantBridge.requeteCourant()
            VolantBridge.requeteTemperature()
            VolantBridge.requeteVersion()
            // No wait is needed here because each request is already on the bus when its call
            // returns.
            assertEquals(
                listOf("40 0d 21 02 00 00 00 00", "40 0f 21 01 00 00 00 00", "40 01 11 11 00 00 00 00"),
                envoyees(0x6000001).takeLast(3),
            )
            VolantBridge.requeteResetPosition()
            // Resetting the position resends the same 0c 20 09 command as automatic mode.
            attendre { envoyees(0x6000001).last() == "23 0c 20 09 00 00 00 00" }
            // 9 degrees: 250 units; to the right as the negative two's complement.
            VolantBridge.degresGauche(9)
            // 250 is 0x00fa; bits 8–15 go in the fifth byte, bits 0–7 in the sixth, and the upper
            // bytes come after.
            assertEquals("23 02 20 01 00 fa 00 00", envoyees(0x6000001).last())
            VolantBridge.degresDroite(9)
            // -250 is 0xffffff06, which gives ff 06 ff ff in the same layout.
            assertEquals("23 02 20 01 ff 06 ff ff", envoyees(0x6000001).last())
        } finally {
            VolantBridge.deconnexionVolant()
        }
        // The record taken after deconnexionVolant must not grow when a new steering frame
        // arrives.
        val recus = unity("Volant", "Etat")
        CanBusHelper.receive(0x7000001, 0, 0x10, 0, 0, 0, 0, 0, 0)
        Thread.sleep(200)
        assertEquals(recus, unity("Volant", "Etat"))
    }

    @Test
    fun autoguide2() {
        // Init starts a periodic command on 0x0CAD131C, and the first awaited frame is its idle
        // form, 80 7d with fc.
        Autoguide2Bridge.init("Autoguide", "Etat")
        try {
            attendre { "80 7d fc ff ff ff ff ff" in envoyees(0x0CAD131C) }
            CanBusHelper.receive(0x0CAC1C13, 0xC2, 0x2E, 0x05)
            // C2 2E read low byte first is 0x2EC2 = 11970. The third byte 05 becomes the second
            // field, and the raw bytes are echoed last.
            attendre { "11970|5|false|c2 2e 05" in unity("Autoguide", "Etat") }
            CanBusHelper.receive(0x18EF1C00, 0, 0, 0, 0, 0, 0, 0, 0)
            // A frame on 0x18EF1C00 turns the third field to true.
            attendre { "11970|5|true|c2 2e 05" in unity("Autoguide", "Etat") }
            Autoguide2Bridge.setDirectionDecimal(0x7E00)
            // 0x7E00 goes out low byte first as 00 7e, and fd replaces fc once a direction is set.
            attendre { envoyees(0x0CAD131C).last() == "00 7e fd ff ff ff ff ff" }
            Autoguide2Bridge.setModeAttente()
            // Waiting mode keeps the last direction and only turns fd back to fc.
            attendre { envoyees(0x0CAD131C).last() == "00 7e fc ff ff ff ff ff" }
            CanBusHelper.receive(0x18EF1C00, 0, 0, 0, 0, 0, 0, 0, 0)
            // A further 0x18EF1C00 frame still yields a third state message.
            attendre { unity("Autoguide", "Etat").size == 3 }
        } finally {
            Autoguide2Bridge.deconnexion()
        }
        // This check runs after the finally block, so it shows that deconnexion stopped the
        // periodic command.
        verifierArret(0x0CAD131C)
        // A fresh init under another game object name gets state again, with the third field back
        // to false.
        poigneeRelachee("Autoguide", "11970|6|false|c2 2e 06", { Autoguide2Bridge.init(it, "Etat") }, Autoguide2Bridge::deconnexion, 0xC2, 0x2E, 0x06)
    }

    /** The handle held at the disconnection is released for the next init: a state frame shows it. */
    private fun poigneeRelachee(go: String, attendu: String, init: (String) -> Unit, deconnexion: () -> Unit, vararg etat: Int) {
        // Messages arrive under the new go name only if this init took over CAN reception after
        // the previous deconnexion.
        init(go)
        try {
            CanBusHelper.receive(0x0CAC1C13, *etat)
            attendre { attendu in unity(go, "Etat") }
        } finally {
            // Disconnecting in finally means the next test starts without this bridge listening.
            deconnexion()
        }
    }

    @Test
    fun deutzTtv_commandesEtCalibration() {
        DeutzTTVBridge.init("Deutz", "Etat")
        try {
            CanBusHelper.receive(0x0CAC1C13, 0x80, 0x7D, 0x03)
            // 0x7D80 = 32128 is the centre, which is reported as 0.0.
            attendre { "0.0|3|false" in unity("Deutz", "Etat") }
            // Half-way to the left stop with the default points: 0x7D80 - 634 / 2.
            DeutzTTVBridge.gauche(15f)
            // The arithmetic is 32128 - 317 = 31811 = 0x7C43, sent low byte first as 43 7c.
            attendre { envoyees(0x0CAD131C).last() == "43 7c fd ff ff ff ff ff" }
            DeutzTTVBridge.droite(45f)
            // 45 is past the right stop, so the frame carries the stop itself, 0x8086 = 32902,
            // which reads back as 30.0 further down.
            attendre { envoyees(0x0CAD131C).last() == "86 80 fd ff ff ff ff ff" }
            DeutzTTVBridge.toutDroitFD()
            // Straight ahead sends the centre 0x7D80, and setAttente then keeps it while turning
            // fd to fc.
            attendre { envoyees(0x0CAD131C).last() == "80 7d fd ff ff ff ff ff" }
            DeutzTTVBridge.setAttente()
            attendre { envoyees(0x0CAD131C).last() == "80 7d fc ff ff ff ff ff" }

            CanBusHelper.receive(0x0CAC1C13, 0x00, 0x7C, 0x03)
            // 0x7C00 = 31744 is 384 below the centre, and with the 634-wide left span that gives
            // -384 / 634 × 30 = -18.170347.
            attendre { "-18.170347|3|false" in unity("Deutz", "Etat") }
            DeutzTTVBridge.calibrationGauche()
            // calibrationGauche stores the last position read, 31744, as the left point, leaving
            // the centre 32128 and the right point 32902 unchanged. Its reply is already in the
            // record when the call returns.
            assertEquals("CALIB|31744|32128|32902", unity("Deutz", "Etat").last())
            // The calibrated point is now the left stop.
            CanBusHelper.receive(0x0CAC1C13, 0x00, 0x7C, 0x04)
            // With the new left point, 31744 now maps to the full -30.0.
            attendre { "-30.0|4|false" in unity("Deutz", "Etat") }
            // A left point calibrated past the centre keeps a left command on the centre.
            CanBusHelper.receive(0x0CAC1C13, 0x86, 0x80, 0x04)
            // 0x8086 = 32902, the right stop, reads 30.0, and the calibrationGauche call below
            // stores it as the left point.
            attendre { "30.0|4|false" in unity("Deutz", "Etat") }
            DeutzTTVBridge.calibrationGauche()
            DeutzTTVBridge.gauche(15f)
            // With the left point past the centre, a left command of 15 sends the centre 80 7d.
            attendre { envoyees(0x0CAD131C).last() == "80 7d fd ff ff ff ff ff" }
            CanBusHelper.receive(0x18EF1C00, 0, 0, 0, 0, 0, 0, 0, 0)
            // A 0x18EF1C00 frame sets the trailing flag to true.
            attendre { unity("Deutz", "Etat").last().endsWith("|true") }
        } finally {
            DeutzTTVBridge.deconnexion()
        }
        verifierArret(0x0CAD131C)
        // Runs the same release check as for Autoguide2, using the centre bytes and 05.
        poigneeRelachee("Deutz", "0.0|5|false", { DeutzTTVBridge.init(it, "Etat") }, DeutzTTVBridge::deconnexion, 0x80, 0x7D, 0x05)
    }

    @Test
    fun volantAncienneApi() {
        // One line per notification: position, speed, mode, detection, current and version as they
        // arrived.
        val recus = CopyOnWriteArrayList<String>()
        // A line is added only from onVitesseVolantChange. The expected lines therefore show
        // position, mode, detection, current and version as the other callbacks had set them by
        // the time the speed arrived.
        var position = 0
        var mode = 0
        var detection = 0
        var courant = 0f
        var version = 0
        val ecouteur = object : VolantCallback {
            override fun onVersionVolantChange(versionVolant: Int) { version = versionVolant }
            override fun onDetectionVolantChange(detectionVolant: Int) { detection = detectionVolant }
            override fun onModeVolantChange(modeVolant: Int) { mode = modeVolant }
            override fun onVitesseVolantChange(vitesseVolant: Int) { recus.add("$position $vitesseVolant $mode $detection $courant $version") }
            override fun onPositionChange(degres: Int) { position = degres }
            override fun onCourantMoteurChange(courantMoteur: Float) { courant = courantMoteur }
            override fun onTemperatureMoteurChange(temperatureMoteur: Short) {}
        }
        // The listener is registered before the plugin starts, so no notification is missed, and
        // it is unregistered in finally.
        CallbackManager.registerVolantListener(ecouteur)
        val volant = VolantPlugin()
        try {
            volant.initVolantPlugin()
            // initVolantPlugin sends the manual-mode command 0c 20 01 at once.
            assertEquals("23 0c 20 01 00 00 00 00", envoyees(0x6000001).last())
            // Each frame brings its own values; the mode is the whole last byte.
            CanBusHelper.receive(0x7000001, 0xff, 0x38, 0x00, 0x2a, 0x11, 0x01, 0x22, 0x02)
            // ff 38 is -200 and 00 2a is 42. 01 in the sixth byte is the detection and the last
            // byte 02 is the mode.
            attendre { recus.size == 1 }
            CanBusHelper.receive(0x7000001, 0xff, 0x06, 0xff, 0xf6, 0x00, 0x00, 0x00, 0x1b)
            // ff f6 is -10 and the mode is 0x1b = 27; detection drops to 0 with 00 in the sixth
            // byte.
            attendre { recus.size == 2 }
            CanBusHelper.receive(0x5800001, 0x60, 0x0d, 0x21, 0x02, 0x1e)
            // The current reply 0d 21 02 carries 0x1e = 30, reported as 30.0, in a frame of only
            // five bytes.
            attendre { recus.size == 3 }
            // A version from 0x80000000 up keeps its 32 bits.
            CanBusHelper.receive(0x5800001, 0x60, 0x01, 0x11, 0x11, 0x80, 0x00, 0x00, 0x01)
            // 80 00 00 01 read as a signed 32-bit value is -2147483647.
            attendre { recus.size == 4 }
            assertEquals(
                listOf("-200 42 2 1 0.0 0", "-250 -10 27 0 0.0 0", "-250 -10 27 0 30.0 0", "-250 -10 27 0 30.0 -2147483647"),
                recus,
            )
            // 10 degrees: 277 units.
            volant.degresGauche(10)
            // 277 = 0x0115, so 01 goes in the fifth byte and 15 in the sixth.
            assertEquals("23 02 20 01 01 15 00 00", envoyees(0x6000001).last())
            volant.degresDroite(10)
            // -277 = 0xfffffeeb, which gives fe eb ff ff.
            assertEquals("23 02 20 01 fe eb ff ff", envoyees(0x6000001).last())
        } finally {
            volant.deconnexionVolantPlugin()
            CallbackManager.unregisterVolantListener(ecouteur)
        }
        // Disconnecting sends the manual-mode command again.
        assertEquals("23 0c 20 01 00 00 00 00", envoyees(0x6000001).last())
    }
}
