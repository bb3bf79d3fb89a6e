package com.prisavia.pluginportserieandroid.bridge

import android.util.Log

import com.prisavia.pluginportserieandroid.android_serialport_api.SerialHelper
import com.unity3d.player.UnityPlayer

import java.nio.charset.StandardCharsets

private const val MAX_BUFFER = 65536

private const val TAG = "LectureSerie"

/**
 * Pont série -> Unity.
 * - Alimente le buffer depuis SerialHelper
 * - Valide le checksum NMEA (XOR après le '$' jusqu'avant '*')
 * - Envoie à Unity les trames NMEA valides et les lignes non NMEA
 * - Ignore les trames NMEA sans '*' (log info)
 * - Ignore les trames NMEA avec checksum invalide (log)
 */
class SerialDataBridge(
  sPort: String,
  sBaudrate: String,
  private val gameObject: String,
  private val callback: String
) : SerialHelper(sPort, sBaudrate) {

  // Accumulateur (thread-safe via synchronized)
  private val lineBuffer = StringBuilder()

  private enum class NmeaStatus { OK, BAD, MISSING }
  private data class NmeaResult(val status: NmeaStatus, val given: String?, val calc: String?)

  override fun onDataReceived(comRecData: ByteArray?) {
    if (comRecData == null || comRecData.size <= 1) return

    // le premier octet reçu est ignoré
    val text = try {
      // The first byte of every received packet is skipped before decoding, so a packet of one
      // byte or fewer carries no text.
      String(comRecData, 1, comRecData.size - 1, StandardCharsets.UTF_8)
    } catch (e: Exception) {
      Log.e(TAG, "Décodage UTF-8 échoué", e)
      return
    }

    // normalise les fins de ligne
    val chunk = text.replace("\r\n", "\n").replace("\r", "\n")

    synchronized(lineBuffer) {
      // If the new chunk would push the buffer past 65536 chars, the unfinished partial line is
      // discarded rather than grown without limit.
      if (lineBuffer.length + chunk.length > MAX_BUFFER) lineBuffer.setLength(0)
      lineBuffer.append(chunk)

      var idx: Int
      while (true) {
        // Each complete line is removed together with its '\n'; a trailing fragment stays buffered
        // until a later chunk completes it.
        idx = lineBuffer.indexOf("\n")
        if (idx < 0) break
        val line = lineBuffer.substring(0, idx)
        lineBuffer.delete(0, idx + 1)
        val trimmed = line.trim()
        if (trimmed.isNotEmpty()) handleLine(trimmed)
      }
    }
  }

  private fun handleLine(line: String) {
    if (line.startsWith("$")) {
      val v = validateNmea(line)
      when (v.status) {
        NmeaStatus.OK       -> dispatchToUnity(line)
        NmeaStatus.BAD      -> Log.w(TAG, "NMEA BAD checksum: attendu=${v.given}, calculé=${v.calc} | $line")
        NmeaStatus.MISSING  -> Log.i(TAG, "NMEA sans checksum: ignorée | $line")
      }
    } else {
      dispatchToUnity(line)
    }
  }

  private fun dispatchToUnity(message: String) {
    try {
      // A failed send is only logged, so a bad target object or method never stops the read loop.
      UnityPlayer.UnitySendMessage(gameObject, callback, message)
    } catch (e: Exception) {
      Log.e(TAG, "UnitySendMessage $gameObject.$callback", e)
    }
  }

  // Valide: XOR entre '$' et juste avant '*' ; attendu = 2 hex
  private fun validateNmea(sentence: String): NmeaResult {
    val star = sentence.lastIndexOf('*')
    if (star < 0) return NmeaResult(NmeaStatus.MISSING, null, null)

    // The given checksum needs at least two chars after '*'; "$GPX*4" yields null and so counts as
    // BAD.
    val given = if (star + 2 < sentence.length) {
      sentence.substring(star + 1, minOf(star + 3, sentence.length))
    } else null

    // A '*' directly after '$' leaves nothing to checksum, so it is BAD with no computed value.
    if (sentence.isEmpty() || sentence[0] != '$' || star <= 1) {
      return NmeaResult(NmeaStatus.BAD, given, null)
    }

    var xor = 0
    // Example: "$AB*03" gives 'A' (0x41) xor 'B' (0x42) = 0x03, formatted as "03"; the comparison
    // ignores case.
    for (i in 1 until star) xor = xor xor (sentence[i].code)
    val calc = String.format("%02X", xor)

    return if (given == null || given.length != 2 || !calc.equals(given, ignoreCase = true)) {
      NmeaResult(NmeaStatus.BAD, given, calc)
    } else {
      NmeaResult(NmeaStatus.OK, given, calc)
    }
  }
}
