/*
 * Checks three utility plugins against Robolectric's Android. The first detects charging from
 * sticky battery broadcasts, the second gives the Android id and its QR code, and the third
 * reports storage from registered StatFs figures. The charge test sends battery intents and runs
 * the main looper so receivers see them, then compares what ChargePluginBridge posts. The QR test
 * decodes the returned Base64 PNG with ImageIO and ZXing to prove it holds the id.
 */
package com.prisavia.utilitairesandroid

import android.content.Intent
import android.os.BatteryManager
import android.provider.Settings
import android.util.Base64
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.prisavia.attendre
import com.prisavia.unity
import com.unity3d.player.UnityPlayer
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs

/** Jobs 15, 16 and 19: charging, the device id with its QR code, storage. */
@RunWith(RobolectricTestRunner::class)
class UtilitairesTest {

    /**
     * A getter, so each use returns the running test's application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    private fun batterie(branchement: Int) {
        // Sent sticky, so a receiver registered later still gets the last plug state; idling the
        // main looper delivers it before this returns.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, branchement))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun charge() {
        UnityPlayer.clear()
        // The USB plug state is set before the plugin starts, so its first report is "1".
        batterie(BatteryManager.BATTERY_PLUGGED_USB)
        assertTrue(ChargePlugin(context).isCharging())
        ChargePluginBridge.start("Batterie", "Charge", context)
        attendre { unity("Batterie", "Charge") == listOf("1") }
        batterie(0)
        assertFalse(ChargePlugin(context).isCharging())
        // The same plug state twice is told once.
        batterie(BatteryManager.BATTERY_PLUGGED_DOCK)
        attendre { unity("Batterie", "Charge") == listOf("1", "0") }
        // DOCK is expected to add nothing after the unplugged state, so it counts as not charging
        // here; AC then adds "1".
        batterie(BatteryManager.BATTERY_PLUGGED_AC)
        attendre { unity("Batterie", "Charge") == listOf("1", "0", "1") }
        ChargePluginBridge.stop(context)
        // After stop, a change of plug state adds nothing to the list.
        batterie(0)
        assertEquals(listOf("1", "0", "1"), unity("Batterie", "Charge"))
    }

    @Test
    fun idAndroidEtQrCode() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val plugin = IdAndroidPlugin(context)
        assertEquals("a1b2c3d4e5f60718", plugin.idAndroid)
        // generateQRCode returns Base64 text of a PNG, decoded here back to image bytes.
        val png = Base64.decode(plugin.generateQRCode(300, 300), Base64.DEFAULT)
        val image = ImageIO.read(ByteArrayInputStream(png))
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val source = RGBLuminanceSource(image.width, image.height, pixels)
        // ZXing reading the id back from the pixels proves the image encodes it.
        assertEquals("a1b2c3d4e5f60718", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun stockage() {
        // 64 GiB in 4 KiB blocks, 52 GiB of them free: 12 used of 64.
        ShadowStatFs.registerStats("/data", 16 * 1024 * 1024, 13 * 1024 * 1024, 13 * 1024 * 1024)
        // The answer is used and total space in whole GiB, joined by "|".
        assertEquals("12|64", StockagePlugin().getStockageAppareil())
    }
}
