/*
 * Drives a steering device over CAN and keeps its last reported state. Commands go out as
 * eight-byte frames on idEnvoi through CanPlugin.envoiDonnees. Replies arrive as text through the
 * listener that initVolantPlugin registers, and traiterLecture parses them one at a time on a
 * single-lane dispatcher. Parsing writes the nullable state fields, and notifyCallbacks then
 * pushes all of them to CallbackManager. deconnexionVolantPlugin removes that same listener
 * instance.
 */
package com.prisavia.canplugin

import android.util.Log
import com.prisavia.canplugin.interfaces.CanGeneralCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VolantPlugin {
    val idEnvoi: Int = 0x6000001    // 100663297

    // Arrays de la commande
    val commandeModeAutomatique: IntArray get() = intArrayOf(0x23, 0x0D, 0x20, 0x01, 0x00, 0x00, 0x00, 0x00)
    val commandeModeManuel: IntArray get() = intArrayOf(0x23, 0x0C, 0x20, 0x01, 0x00, 0x00, 0x00, 0x00)
    val commandeCourantMoteur: IntArray get() = intArrayOf(0x40, 0x0D, 0x21, 0x02, 0x00, 0x00, 0x00, 0x00)
    val commandeTemperatureMoteur: IntArray get() = intArrayOf(0x40, 0x0F, 0x21, 0x01, 0x00, 0x00, 0x00, 0x00)
    val commandeVersionVolant: IntArray get() = intArrayOf(0x40, 0x01, 0x11, 0x11, 0x00, 0x00, 0x00, 0x00)

    // Valeurs de retours
    private var positionDegres: Int? = null
    private var modeVolant: Int? = null
    private var detectionVolant: Int? = null
    private var courantMoteur: Float? = null
    private var temperatureMoteur: Short? = null
    private var versionVolant: Int? = null
    private var vitesseVolant: Int? = null

    // Même instance pour l'enregistrement et le désenregistrement
    private val ecouteurCan = canGeneralCallback()
    /**
     * All frames share this one dispatcher, so only one traiterLecture runs at a time and the
     * state fields are never written concurrently.
     */
    private val ordreLecture = Dispatchers.Default.limitedParallelism(1)

    fun initVolantPlugin(){
        CallbackManager.registerCanListener(ecouteurCan)
        // Starting puts the device in manual mode, and disconnecting sends the same command.
        CanPlugin.envoiDonnees(8, idEnvoi, commandeModeManuel)
    }

    fun deconnexionVolantPlugin(){
        CallbackManager.unregisterCanListener(ecouteurCan)
        CanPlugin.envoiDonnees(8, idEnvoi, commandeModeManuel)
    }

    fun degresGauche(degres: Int){
        // Degrees are scaled by 27.777… and then truncated. For example, 10 gives 277.77, which
        // becomes 277 = 0x0115.
        val restituantAngle = degres * 27.77777777777778
        try {
            // For 0..0xFFFF this gives four hex digits, copied big-endian into bytes 4 and 5 (277
            // becomes 0x01, 0x15), while bytes 6 and 7 stay 0. A negative angle formats as eight
            // digits and fills bytes 4 to 7.
            val degresHexadecimal = String.format("%04x", restituantAngle.toInt())
            val commande = byteArrayOf(0x23, 0x02, 0x20, 0x01, 0x00, 0x00, 0x00, 0x00)
            val hexadecimalComplete = degresHexadecimal.padStart(4, '0')
            // Seules les paires complètes de chiffres hexadécimaux sont copiées à partir de l'octet 4
            for (index in 0 until hexadecimalComplete.length / 2) {
                commande[index + 4] = hexadecimalComplete.substring(index * 2, (index + 1) * 2).toInt(16).toByte()
            }
            // Masking with 0xFF turns the signed bytes back into 0..255, so byte -2 becomes 254.
            val byteVersIntArray = IntArray(commande.size) { commande[it].toInt() and 0xFF }
            CanPlugin.envoiDonnees(8, idEnvoi, byteVersIntArray)
        }catch (e: Exception){
            Log.e("VolantPlugin", "Commande de direction non envoyée", e)
        }
    }

    fun degresDroite(degres: Int){
        // Any positive input is negated, so this method always sends a zero or negative angle.
        val degresCorrige = if (degres > 0) {
            -degres
        }else{
            degres
        }
        val restituantAngle = degresCorrige * 27.77777777777778
        try{
            // Masking to 16 bits always leaves exactly four digits. For example, 10 degrees
            // becomes -277, which is 0xFEEB, giving bytes 4 and 5 = 0xFE, 0xEB, with bytes 6 and 7
            // left at 0xFF.
            val degresHexadecimal = String.format("%04x", restituantAngle.toInt() and 0xFFFF)
            val commande = byteArrayOf(0x23, 0x02, 0x20, 0x01, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())
            val hexadecimalComplete = degresHexadecimal.padStart(4, '0')
            // Seules les paires complètes de chiffres hexadécimaux sont copiées à partir de l'octet 4
            for (index in 0 until hexadecimalComplete.length / 2) {
                commande[index + 4] = hexadecimalComplete.substring(index * 2, (index + 1) * 2).toInt(16).toByte()
            }
            val byteVersIntArray = IntArray(commande.size) { commande[it].toInt() and 0xFF }
            CanPlugin.envoiDonnees(8, idEnvoi, byteVersIntArray)
        }catch (e: Exception){
            Log.e("VolantPlugin", "Commande de direction non envoyée", e)
        }
    }

    private fun canGeneralCallback() = object :CanGeneralCallback{
        override fun onLectureCanCallback(message: String) {
            // Each frame starts its own coroutine, one at a time and in arrival order.
            CoroutineScope(ordreLecture).launch {
                traiterLecture(message)
            }
        }
    }

    private fun traiterLecture(lecture: String) {
        // Expects text shaped like $code,counter,hex bytes, and find matches it anywhere in the
        // string.
        val regexCompilee = """\$(\w+),(\d+),(.+)""".toRegex()
        val traitement = regexCompilee.find(lecture)
        if (traitement != null){
            val (codeMessage, compteur, donnees) = traitement.destructured
            // Valeur par données convert Hexadecimal -> Decimal
            val decimalParHexadecimal = donnees.split(" ").map { it.toInt(16) }
            when (codeMessage){
                "7000001" -> {
                    // The require in these helpers throws unless there are exactly eight bytes,
                    // which stops the frame before mode and detection are set.
                    degresCalcul(donnees)
                    vitesseCalcul(donnees)
                    // The mode is the last data byte, read as hex.
                    modeVolant = decimalParHexadecimal[7]
                    // Detection is data byte 5.
                    detectionVolant = donnees.split(" ").filter { it.isNotBlank() }[5].toInt(16)
                }
                "5800001" -> {
                    val valeur = decimalParHexadecimal.take(4) // Les quatre premiers octets identifient la réponse
                    when(valeur){
                        // Current comes from byte 4 alone, so it ranges from 0 to 255.
                        listOf(0x60, 0x0D, 0x21, 0x02) -> courantMoteur = decimalParHexadecimal[4].toFloat()
                        listOf(0x60, 0x0F, 0x21, 0x01) -> temperatureMoteur = donnees.split(" ").filter { it.isNotBlank() }[4].toShort(16)
                        // Bytes 4 to 7 are joined big-endian into one hex number; from 0x80000000
                        // up it keeps its 32 bits as a negative Int.
                        listOf(0x60, 0x01, 0x11, 0x11) -> versionVolant = donnees.split(" ").filter { it.isNotBlank() }.subList(4, 8).joinToString("").toLong(16).toInt()
                    }
                }
            }
        }
        // This runs for every message, even unmatched ones, and resends the last known values.
        notifyCallbacks()
    }

    private fun degresCalcul(donnees: String){
        val extraction = donnees.split(" ").filter { it.isNotBlank() }
        require(extraction.size == 8) { "Réponse incorrecte, il faut exactement 8 bytes" }
        // Bytes 0 and 1 form a big-endian 16-bit value read as two's complement. For example, FF
        // 38 gives 65336, which becomes -200.
        val valeur16Bits = (extraction[0].toInt(16) shl 8) or extraction[1].toInt(16)
        val degresRecquis = if (valeur16Bits > 32767){
            valeur16Bits - 65536
        }else{
            valeur16Bits
        }
        // Degres dans class Plugins
        positionDegres = degresRecquis
    }

    private fun vitesseCalcul(donnees: String){
        val extraction = donnees.split(" ").filter { it.isNotBlank() }
        require(extraction.size == 8) { "Réponse incorrecte, il faut exactement 8 bytes" }
        // Speed uses the same decoding, taken from bytes 2 and 3.
        val valeur16Bits = (extraction[2].toInt(16) shl 8) or extraction[3].toInt(16)
        val vitesseRecquis = if (valeur16Bits > 32767){
            valeur16Bits - 65536
        }else{
            valeur16Bits
        }
        // Vitesse dans class Plugins
        vitesseVolant = vitesseRecquis
    }

    /**
     * Fields never received are reported as 0, so a listener cannot tell them apart from a real
     * zero.
     */
    private fun notifyCallbacks(){
        CallbackManager.notifyVolantListeners(
            positionDegres ?: 0,
            modeVolant ?: 0,
            detectionVolant ?: 0,
            courantMoteur ?: 0.0f,
            temperatureMoteur ?: 0,
            versionVolant ?: 0,
            vitesseVolant ?: 0)
    }

}
