package com.prisavia

import android.os.Looper
import com.android.canbus.CanBusHelper
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Polls until the condition holds, running the main looper's due tasks meanwhile; fails after timeoutMs. */
fun attendre(timeoutMs: Long = 3000, message: String = "condition", condition: () -> Boolean) {
    // The deadline is checked after the condition, so a condition met on the last pass still
    // succeeds. With timeoutMs 0 the condition is tested once.
    val fin = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Due main-looper tasks run before each check, so results posted there are seen.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > fin) fail("Délai dépassé: $message")
        Thread.sleep(10)
    }
}

/** Messages Unity received on go.cb. */
fun unity(go: String, cb: String): List<String> = UnityPlayer.received(go, cb)

/** Frames sent on the bus with this id, as "bytes" text. */
fun envoyees(id: Int): List<String> =
    CanBusHelper.sent().filter { it.id == id }.map { it.toString().substringAfterLast(',') }

/** Frames with this id stop coming once the job is stopped. */
fun verifierArret(id: Int) {
    // The first 300 ms let a frame already under way arrive before counting starts.
    Thread.sleep(300)
    val n = envoyees(id).size
    Thread.sleep(400)
    assertEquals(n, envoyees(id).size)
}

/** A value the root shell stand-ins kept (target/tablette), or null. */
fun etatTablette(chemin: String): String? =
    java.io.File("target/tablette/$chemin").takeIf { it.exists() }?.readText()?.trim()

/** Runs one of the stand-in commands directly, as the tablet's own system would. */
fun commande(vararg args: String) {
    // Waits for the command to end; its output shares the test's console.
    ProcessBuilder(*args).inheritIO().start().waitFor()
}

/** A USB device as Android describes it, with the given interfaces in one configuration. */
fun appareilUsb(nom: String, vararg interfaces: android.hardware.usb.UsbInterface): android.hardware.usb.UsbDevice {
    val configuration = android.hardware.usb.UsbConfiguration(1, "config", 0, 100)
    configuration.setInterfaces(interfaces)
    return android.hardware.usb.UsbDevice.Builder(
        "/dev/bus/usb/001/$nom", 0x0403, 0x6001, 0, 0, 0, "FTDI", nom, "1.0",
        arrayOf(configuration), "1", false, false, false, false, false,
    ).build(object : android.hardware.usb.IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "1"
    })
}
