/*
 * Reads the device's Settings.Secure ANDROID_ID and turns it into a QR code, returned as a Base64
 * PNG string. generateQRCode reads the id through the property on each call and encodes it with
 * ZXing into a bit matrix. It then paints each cell black or white onto a bitmap of the same size
 * and compresses that bitmap.
 */
package com.prisavia.utilitairesandroid

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.Settings
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream

class IdAndroidPlugin(private val context: Context)
{
    val idAndroid: String?
        get() {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
    
    fun generateQRCode(width: Int = 512, height: Int = 512): String?
    {
        val id = idAndroid
        // Any exception thrown while encoding, drawing or compressing is printed, and the method
        // returns null.
        return try {
            val writer = QRCodeWriter()
            val bitMatrix: BitMatrix = writer.encode(id, BarcodeFormat.QR_CODE, width, height)
            
            // The bitmap has the same width and height as the requested matrix, so both are
            // indexed with the same x and y.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            
            // Convertir le bitmap en base64
            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            val byteArray = outputStream.toByteArray()
            // Base64.DEFAULT wraps its output with line breaks, so callers receive a multi-line
            // string.
            Base64.encodeToString(byteArray, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
