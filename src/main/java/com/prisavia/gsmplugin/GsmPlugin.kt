/*
 * Reports the device's mobile-network state and manages APN entries. Read-only state comes from
 * the ConnectivityManager and TelephonyManager system services. Data toggling and APN changes are
 * shell commands (svc, content, am, getprop) run through a root shell by executeCommande, so those
 * methods are suspend functions. APN rows are located by their apn value and turned into an _id,
 * and that _id is what gets written to the preferapn URI. User strings are escaped before they are
 * placed inside the quoted command text, and query output is reduced to one "field=value | ..."
 * line per row.
 */
package com.prisavia.gsmplugin

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import android.util.Log
import java.io.DataOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The context is used only to look up system services.
 */
class GsmPlugin(private val context: Context) {

    /**
     * Every shell action in the class goes through here, on the IO dispatcher.
     */
    private suspend fun executeCommande(cmd: String): Pair<Int, String> = withContext(Dispatchers.IO) {
        try {
            // A new "su" process is started for each call, and the command is written to its
            // standard input rather than passed as an argument.
            val process = Runtime.getRuntime().exec("su")
            DataOutputStream(process.outputStream).use { os ->
                os.writeBytes("$cmd\nexit\n")
                os.flush()
            }
            // Standard output is read to its end, which happens once the shell exits. Only then is
            // the exit code collected.
            val output = process.inputStream.bufferedReader().readText().trim()
            val code = process.waitFor()
            Pair(code, output)
        } catch (e: IOException) {
            // An IOException, for example when su cannot be started, yields code -1 with empty
            // output.
            Pair(-1, "")
        }
    }

    // Protège une valeur insérée entre guillemets doubles dans une commande shell ; null donne ""
    private fun echapperShell(valeur: String?): String = valeur.orEmpty()
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\$", "\\\$")
        .replace("`", "\\`")

    // Protège une valeur insérée entre apostrophes dans une clause SQL
    private fun echapperSql(valeur: String): String = echapperShell(valeur.replace("'", "''"))

    private suspend fun redemarrageDonneesMobile(): String {
        // Because of &&, data is enabled again only if the disable command succeeds.
        val (_, output) = executeCommande("svc data disable && svc data enable")
        return output
    }

    suspend fun setDonneesMobile(active: Boolean) {
        val action = if (active) "svc data enable" else "svc data disable"
        // The exit code is ignored, so a failure is silent.
        executeCommande(action)
    }

    fun isDonneesMobileActive(): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network, or no capabilities for it, counts as inactive.
            val activeNetwork = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
            // This is true only when the default active network is cellular, so an active Wi-Fi
            // connection gives false even with mobile data on.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        } catch (e: Exception) {
            Log.e("GsmPlugin", "Erreur détection réseau cellulaire: ${e.message}")
            false
        }
    }

    fun getQualiteSignalMobile(): Int {
        val tmgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val signal = tmgr.signalStrength ?: return 0
        // Signal is reported only while data runs over cellular; otherwise the result is 0.
        if (!isDonneesMobileActive()) return 0

        // Levels 1 to 4 are mapped to 4 down to 1, and level 0 or any other value gives 0.
        return when (signal.level) {
            1 -> 4
            2 -> 3
            3 -> 2
            4 -> 1
            else -> 0
        }
    }

    fun getTypeReseau(): String {
        val tmgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return when (tmgr.networkType) {
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> "Inconnu"
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GPRS -> "2G"
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_UMTS -> "3G"
            TelephonyManager.NETWORK_TYPE_LTE -> "4G"
            TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
            TelephonyManager.NETWORK_TYPE_NR -> "5G"
            else -> "Autre"
        }
    }

    fun getNomOperateur(): String {
        val tmgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The Elvis fallback applies when the platform returns null for the operator name.
        return tmgr.networkOperatorName ?: "Opérateur inconnu"
    }

    fun getEtatSim(): String {
        val tmgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return when (tmgr.simState) {
            TelephonyManager.SIM_STATE_ABSENT -> "Aucune carte SIM"
            TelephonyManager.SIM_STATE_PIN_REQUIRED -> "Code PIN requis"
            TelephonyManager.SIM_STATE_PUK_REQUIRED -> "Code PUK requis"
            TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "Carte SIM verrouillée par l’opérateur"
            TelephonyManager.SIM_STATE_READY -> "Carte SIM opérationnelle"
            else -> "État inconnu"
        }
    }

    // --- Gestion APN ---

    private fun extraireApnsFiltres(result: String): String {
        // Each field is read from a "Row:" line with \b so that a name ending in one of these keys
        // is not matched. A value runs up to the next comma, and a missing field gives an empty
        // value. For example, "Row: 0 _id=5, name=Web, apn=internet" becomes "_id=5 | name=Web |
        // apn=internet | port= | ...".
        val champs = listOf("_id", "name", "apn", "port", "user", "password", "mcc", "mnc")
        return result.lineSequence()
            .filter { it.startsWith("Row:") }
            .map { line ->
                val valeursMap = mutableMapOf<String, String>()
                for (champ in champs) {
                    val regex = Regex("\\b$champ=([^,]*)")
                    val matchResult = regex.find(line)
                    val valeur = matchResult?.groupValues?.get(1) ?: ""
                    valeursMap[champ] = valeur
                }
                champs.joinToString(" | ") { "${it}=${valeursMap[it]}" }
            }
            .joinToString("\n")
    }

    private suspend fun getApnId(apn: String): String? {
        // The value is SQL-escaped, then shell-escaped, because it sits in apostrophes inside a
        // double-quoted argument. For example, o'k becomes o''k. When several rows share the apn,
        // the first _id printed is returned.
        val query = """content query --uri content://telephony/carriers --where "apn='${echapperSql(apn)}'" --projection "_id""""
        val (_, output) = executeCommande(query)
        return Regex("_id=(\\d+)").find(output)?.groupValues?.get(1)
    }

    suspend fun getListeApn(): String {
        // The SIM's numeric MCC+MNC selects which carrier rows are listed.
        val simOperator = executeCommande("getprop gsm.sim.operator.numeric").second.trim()
        val query = """content query --uri content://telephony/carriers --where "numeric='$simOperator'" --projection "_id,name,apn,port,user,password,mcc,mnc""""
        val (_, result) = executeCommande(query)
        return extraireApnsFiltres(result)
    }

    suspend fun selectionnerApn(apn: String): Boolean {
        val id = getApnId(apn) ?: return false

        // The preferred APN is set by inserting its _id into preferapn. For example, _id 12 gives
        // "apn_id:i:12".
        val (updateCode, _) = executeCommande("content insert --uri content://telephony/carriers/preferapn --bind apn_id:i:$id")
        if (updateCode != 0) return false

        // The broadcast and the data restart run only after a successful insert, and their results
        // do not affect the true returned.
        executeCommande("am broadcast -a android.intent.action.APN_CHANGED")
        redemarrageDonneesMobile()
        return true
    }

    suspend fun ajouterApn(nom: String, apn: String, mcc: String, mnc: String, user: String?, pwd: String?): Boolean {
        // The numeric key is MCC followed by MNC, for example "208" + "01" gives "20801". A null
        // user or pwd is stored as an empty string.
        val numeric = "$mcc$mnc"
        val command = "content insert --uri content://telephony/carriers " +
                "--bind name:s:\"${echapperShell(nom)}\" " +
                "--bind apn:s:\"${echapperShell(apn)}\" " +
                "--bind mcc:s:\"${echapperShell(mcc)}\" " +
                "--bind mnc:s:\"${echapperShell(mnc)}\" " +
                "--bind numeric:s:\"${echapperShell(numeric)}\" " +
                "--bind type:s:\"default,supl,mms\" " +
                "--bind user:s:\"${echapperShell(user)}\" " +
                "--bind password:s:\"${echapperShell(pwd)}\" " +
                "--bind carrier_enabled:i:1 " +
                "--bind bearer:i:0 " +
                "--bind user_visible:i:1 " +
                "--bind edited:i:4"

        val (code, _) = executeCommande(command)
        if (code != 0) return false

        // After the insert, the APN is made preferred by looking up its name again, so the first
        // row with that apn value is the one selected.
        return selectionnerApn(apn)
    }

    suspend fun modifierApn(ancienApn: String, nom: String, apn: String, mcc: String, mnc: String, user: String?, pwd: String?): Boolean {
        val numeric = "$mcc$mnc"
        // Every row whose apn equals ancienApn is updated. Unlike ajouterApn, nothing is
        // reselected or broadcast here.
        val command = "content update --uri content://telephony/carriers " +
                "--bind name:s:\"${echapperShell(nom)}\" " +
                "--bind apn:s:\"${echapperShell(apn)}\" " +
                "--bind mcc:s:\"${echapperShell(mcc)}\" " +
                "--bind mnc:s:\"${echapperShell(mnc)}\" " +
                "--bind numeric:s:\"${echapperShell(numeric)}\" " +
                "--bind type:s:\"default,supl,mms\" " +
                "--bind user:s:\"${echapperShell(user)}\" " +
                "--bind password:s:\"${echapperShell(pwd)}\" " +
                "--bind carrier_enabled:i:1 " +
                "--bind bearer:i:0 " +
                "--where \"apn='${echapperSql(ancienApn)}'\""

        val (code, _) = executeCommande(command)
        return code == 0
    }

    suspend fun supprimerApn(apn: String): Boolean {
        val id = getApnId(apn) ?: return false

        // The preferred APN is cleared before the row is deleted.
        executeCommande("content delete --uri content://telephony/carriers/preferapn")

        // Only the first _id found for the name is deleted, and the returned result depends on
        // this command alone.
        val (code, _) = executeCommande("content delete --uri content://telephony/carriers --where \"_id=$id\"")
        executeCommande("am broadcast -a android.intent.action.APN_CHANGED")

        return code == 0
    }

    suspend fun getApnActuel(): String {
        val (_, sortie) = executeCommande("content query --uri content://telephony/carriers/preferapn --projection _id")
        // The preferred APN's _id, or the message when no row is preferred.
        val cleanId = Regex("_id=(\\d+)").find(sortie)?.groupValues?.get(1)
            ?: return "Aucun APN préféré défini"
        val (_, result) = executeCommande(
            """content query --uri content://telephony/carriers --where "_id=$cleanId" --projection "_id,name,apn,port,user,password,mcc,mnc""""
        )
        // When no carrier row matches the preferred _id, a message naming that _id is returned
        // instead.
        return extraireApnsFiltres(result).lineSequence().firstOrNull()
            ?: "APN introuvable pour _id=$cleanId"
    }

    suspend fun verificationAjoutApn(apn: String): Boolean {
        val query = """content query --uri content://telephony/carriers --where "apn='${echapperSql(apn)}'""""
        return try {
            val (_, result) = executeCommande(query)
            // Any row whose apn matches counts as present. An exception from the call gives false.
            result.contains("Row:")
        } catch (e: Exception) {
            false
        }
    }
}
