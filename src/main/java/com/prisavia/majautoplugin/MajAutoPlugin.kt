/*
 * Updates apps on a rooted device from either a USB stick or an HTTP server, driving root shells
 * through su. The USB path takes two calls on one instance: cleUsbConnectee stores the mounted
 * volume name in cheminUsb, which mettreAJourDepuisUsb then uses as its working directory. The
 * network path starts at telechargementApplication: if the installer package is missing,
 * telechargementInstallateur downloads and installs it and then calls back into
 * telechargementApplication; otherwise telechargementWeb saves the named file in the cache
 * directory, it is renamed to maj.apk and the installer activity is started. Progress and results
 * go to Unity as pipe-separated strings and integer codes.
 */
package com.prisavia.majautoplugin

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.util.Log
import com.unity3d.player.UnityPlayer
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.OkHttpClient
import okhttp3.Request

class MajAutoPlugin(private val context: Context) {

    companion object {
        /**
         * Some codes share a value: ERREUR_TELECHARGEMENT and ERREUR_INSTALLATION are both -1, and
         * ERREUR_EXCEPTION and ERREUR_FICHIER_VIDE are both -2, so a caller can only tell them
         * apart by knowing which step ran.
         */
        const val SUCCES        =  0
        const val ERREUR_TELECHARGEMENT = -1
        const val ERREUR_EXECUTION      = -3
        const val ERREUR_INSTALLATION   = -1
        const val ERREUR_EXCEPTION      = -2
        const val ERREUR_FICHIER_VIDE   = -2

        // Adresse du serveur de mise à jour
        @JvmStatic var adresseServeur = "https://majauto.example"
    }

    /**
     * Volume name found under /mnt/media_rw by cleUsbConnectee; it stays empty until then, and in
     * that case mettreAJourDepuisUsb changes into /storage/ itself.
     */
    private var cheminUsb: String = ""
    private var nomApp:    String = "iguide"

    // Entoure la valeur d'apostrophes pour le shell en neutralisant celles qu'elle contient
    private fun echapperShell(valeur: String): String {
        return "'" + valeur.replace("'", "'\\''") + "'"
    }

    // ------------------------------------------------------------------ //
    //  USB — détection et installation
    // ------------------------------------------------------------------ //

    /**
     * Détecte les APK présents sur la clé USB connectée.
     * Retourne un tableau de noms de fichiers .apk, ou une valeur négative :
     *   "-1" → chemin USB invalide
     *   "-2" → aucune clé USB détectée
     */
    fun cleUsbConnectee(): Array<String> {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

        // With no USB device attached, no shell is started and the caller gets the single-entry
        // array "-2".
        if (usbManager.deviceList.isEmpty()) return arrayOf("-2")

        val process = Runtime.getRuntime().exec("su -c ls /mnt/media_rw/")
        // Takes the last whitespace-separated name listed under /mnt/media_rw, so when several
        // volumes exist only the last is used. Empty output splits into one empty string, which
        // leaves cheminUsb empty and leads to "-1" below.
        cheminUsb = process.inputStream
            .bufferedReader()
            .readText()
            .trim()
            .split(Regex("\\s+"))
            .lastOrNull()
            .toString()
        process.destroy()

        if (cheminUsb.isNotEmpty()) {
            // Lists that volume and keeps only lines ending in .apk, returned as bare names
            // without a path; an empty array means a volume was found but holds no APK.
            val resultatListe = Runtime.getRuntime()
                .exec("su -c ls /mnt/media_rw/$cheminUsb")
                .inputStream
                .bufferedReader()
                .readText()
                .split("\n")
                .filter { it.endsWith(".apk") }
                .toTypedArray()
            return resultatListe
        }

        Log.e("USB_PATH", "Chemin USB invalide ou introuvable.")
        return arrayOf("-1")
    }

    /**
     * Installe un APK depuis la clé USB montée.
     * Retourne :
     *   0  → succès (SUCCES)
     *  -1  → échec installation (ERREUR_INSTALLATION)
     *  -2  → exception (ERREUR_EXCEPTION)
     */
    fun mettreAJourDepuisUsb(nomFichier: String): Int {
        return try {
            val suProcess = Runtime.getRuntime().exec("su")
            val outputStream = DataOutputStream(suProcess.outputStream)

            // Depends on cheminUsb having been set by an earlier cleUsbConnectee call on this same
            // instance.
            outputStream.writeBytes("cd /storage/$cheminUsb/\n")
            outputStream.writeBytes("pm install -r ${echapperShell(nomFichier)}\n")
            outputStream.writeBytes("exit\n")
            outputStream.flush()
            outputStream.close()

            val output   = suProcess.inputStream.bufferedReader().readText().trim()
            val exitCode = suProcess.waitFor()

            // Success requires exit code 0 and also the word Success somewhere in the output,
            // matched case-insensitively; anything else returns -1.
            if (exitCode == 0 && output.contains("Success", ignoreCase = true)) {
                SUCCES
            } else {
                ERREUR_INSTALLATION
            }
        } catch (e: Exception) {
            Log.e("installApk", "Exception lors de l'installation : ${e.message}")
            ERREUR_EXCEPTION
        }
    }

    /**
     * Returns the shell's raw exit code, not one of the constants above; an exception while
     * starting su is not caught here.
     */
    fun desinstallerInstallateur(): Int {
        val suProcess = Runtime.getRuntime().exec("su")
        val outputStream = DataOutputStream(suProcess.outputStream)
        outputStream.writeBytes("pm uninstall com.prisavia.installationapplication\n")
        outputStream.writeBytes("exit\n")
        outputStream.flush()
        outputStream.close()
        return suProcess.waitFor()
    }

    // ------------------------------------------------------------------ //
    //  Téléchargement distant — point d'entrée principal
    // ------------------------------------------------------------------ //

    /**
     * Vérifie la présence de l'installateur sur le device.
     * S'il est absent, installe d'abord l'installateur, puis télécharge l'application.
     *
     * Valeurs de retour :
     *   0   → succès  (SUCCES)
     *  -1   → erreur téléchargement / installation
     *  -2   → fichier manquant ou exception
     *  -3   → échec du renommage ou exception pendant le téléchargement (ERREUR_EXECUTION)
     */
    fun telechargementApplication(
        nom: String,
        code: String,
        gameObject: String,
        progressCallback: String,
        resultCallback: String
    ): Int {
        // Vérification de l'installateur local
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; that branch
            // hands the whole request to telechargementInstallateur and returns its code.
            context.packageManager.getPackageInfo(
                "com.prisavia.installationapplication",
                0
            )
            // L'installateur est présent → on continue
        } catch (e: PackageManager.NameNotFoundException) {
            // L'installateur est absent → on l'installe d'abord
            return telechargementInstallateur(nom, code, gameObject, progressCallback, resultCallback)
        }

        // Téléchargement du fichier
        val resultatTelechargement = telechargementWeb(nom, code) { msg ->
            UnityPlayer.UnitySendMessage(gameObject, progressCallback, msg)
        }
        // Download failures pass through unchanged: -1 for an HTTP error, -2 for a missing body or
        // empty file, and -3 for a network or I/O exception.
        if (resultatTelechargement != SUCCES) {
            return resultatTelechargement
        }

        // Lancement de l'installateur
        return try {
            val cacheDir  = context.cacheDir
            val source    = File(cacheDir, nom)
            val destination = File(cacheDir, "maj.apk")

            if (!source.exists()) return ERREUR_FICHIER_VIDE

            // telechargementWeb saved the file under cacheDir as nom; any earlier maj.apk is
            // removed so the rename target is free.
            if (destination.exists()) destination.delete()

            // A failed rename returns -3. The su exit code is waited for but not checked, so
            // SUCCES only means the file is in place and the start command was sent.
            if (source.renameTo(destination)) {
                val process = Runtime.getRuntime().exec("su")
                DataOutputStream(process.outputStream).use { dos ->
                    dos.writeBytes("am start -n com.prisavia.installationapplication/.MainActivity\n")
                    dos.writeBytes("exit\n")
                    dos.flush()
                }
                process.waitFor()
                SUCCES
            } else {
                ERREUR_EXECUTION
            }
        } catch (e: Exception) {
            Log.e("telechargementApplication", "Exception: ${e.message}")
            ERREUR_EXCEPTION
        }
    }

    // ------------------------------------------------------------------ //
    //  Téléchargement HTTP (OkHttp)
    // ------------------------------------------------------------------ //

    /**
     * Télécharge un fichier depuis le serveur et notifie la
     * progression via [onProgress] au format : "telechargeMo|totalMo|vitesseMo|restantSec"
     *
     * Valeurs de retour :
     *   0   → succès
     *  -1   → réponse HTTP non réussie
     *  -2   → body null ou fichier vide
     *  -3   → exception réseau ou I/O
     */
    private fun telechargementWeb(
        nom: String,
        code: String,
        onProgress: ((String) -> Unit)?
    ): Int {
        return try {
            // A new client is built on every call. It follows redirects, including switches
            // between HTTP and HTTPS, and has 120-second connect, read and write timeouts.
            val client = OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()

            // nom and code are inserted into the path exactly as given, after adresseServeur.
            val request = Request.Builder()
                .url("$adresseServeur/mise-a-jour/telechargement/$nom/$code")
                .build()

            val response = client.newCall(request).execute()
            // Any non-2xx status closes the response and returns -1 before anything is written.
            if (!response.isSuccessful) { response.close(); return ERREUR_TELECHARGEMENT }

            val body       = response.body ?: return ERREUR_FICHIER_VIDE
            // contentLength is -1 when the server sends no length; the totalBytes > 0 checks below
            // handle that case with a 0 total and -1 time left.
            val totalBytes = body.contentLength()
            // The file is written to cacheDir under nom and replaces any older file with the same
            // name.
            val destFile   = File(context.cacheDir, nom)

            val startTime            = System.currentTimeMillis()
            var lastUpdate           = startTime
            var totalBytesRead       = 0L
            val buffer               = ByteArray(8192)

            body.byteStream().use { inputStream ->
                FileOutputStream(destFile).use { outputStream ->
                    var read: Int
                    while (inputStream.read(buffer).also { read = it } != -1) {
                        outputStream.write(buffer, 0, read)
                        totalBytesRead += read
                        val now = System.currentTimeMillis()

                        // Progress is sent at most once every 500 ms. Example: 10 MiB read after 4
                        // s gives 2.5 MiB/s; with a 20 MiB total, 10 MiB remain, so the message is
                        // 10.0|20.0|2.5|4. max(1.0, elapsedSec) keeps the speed from being divided
                        // by less than one second.
                        if (now - lastUpdate >= 500) {
                            val elapsedSec      = (now - startTime) / 1000.0
                            val speedBytesPerSec = totalBytesRead / max(1.0, elapsedSec)
                            val speedMb         = speedBytesPerSec / (1024.0 * 1024.0)
                            val downloadedMb    = totalBytesRead / (1024.0 * 1024.0)

                            val message = if (totalBytes > 0) {
                                val remaining   = totalBytes - totalBytesRead
                                val timeLeftSec = if (speedBytesPerSec > 0)
                                    (remaining / speedBytesPerSec).toInt()
                                else
                                    -1
                                val totalMb = totalBytes / (1024.0 * 1024.0)
                                "$downloadedMb|$totalMb|$speedMb|$timeLeftSec"
                            } else {
                                "$downloadedMb|0|$speedMb|-1"
                            }

                            onProgress?.invoke(message)
                            lastUpdate = now
                        }
                    }
                }
            }

            // Vérifications post-téléchargement
            if (!destFile.exists() || destFile.length() == 0L) return ERREUR_FICHIER_VIDE

            // A final message reports the full size with zero speed and zero time left, e.g.
            // 20.0|20.0|0|0, or 0|0|0|0 when the size was unknown. The receiver therefore sees the
            // end even if the throttling skipped the last update.
            if (totalBytes > 0) {
                val totalMb = totalBytes / (1024.0 * 1024.0)
                onProgress?.invoke("$totalMb|$totalMb|0|0")
            } else {
                onProgress?.invoke("0|0|0|0")
            }

            SUCCES
        } catch (e: Exception) {
            Log.e("telechargementWeb", "Exception: ${e.message}")
            // Any exception, including a timeout, returns -3; a partly written file is left in the
            // cache.
            ERREUR_EXECUTION
        }
    }

    // ------------------------------------------------------------------ //
    //  Téléchargement + installation de l'installateur (méthode privée)
    // ------------------------------------------------------------------ //

    /**
     * Télécharge l'APK installateur depuis le serveur, l'installe silencieusement,
     * puis enchaîne avec le téléchargement de l'application cible.
     *
     * Valeurs de retour :
     *   0  → succès complet
     *  -1  → erreur installation de l'installateur (ERREUR_INSTALLATION)
     *  -2  → fichier introuvable après téléchargement (ERREUR_FICHIER_VIDE)
     *  -3  → exception (ERREUR_EXECUTION)
     */
    private fun telechargementInstallateur(
        nom: String,
        code: String,
        gameObject: String,
        progressCallback: String,
        resultCallback: String
    ): Int {
        return try {
            // The installer is fetched with a fixed name and code through the caller's progress
            // callback, so Unity sees this download as ordinary progress.
            val resultatTelechargement = telechargementWeb(
                nom        = "installateur.apk",
                code       = "1234",
                onProgress = { msg ->
                    UnityPlayer.UnitySendMessage(gameObject, progressCallback, msg)
                }
            )
            if (resultatTelechargement != SUCCES) return resultatTelechargement

            val cacheDir = context.cacheDir
            val apkFile  = File(cacheDir, "installateur.apk")
            if (!apkFile.exists()) return ERREUR_FICHIER_VIDE

            val suProcess = Runtime.getRuntime().exec("su")
            DataOutputStream(suProcess.outputStream).use { outputStream ->
                outputStream.writeBytes("cd ${cacheDir.absolutePath} && pm install -r installateur.apk\n")
                outputStream.writeBytes("rm installateur.apk\n")
                outputStream.writeBytes("exit\n")
                outputStream.flush()
            }

            val exitCode      = suProcess.waitFor()
            val output        = suProcess.inputStream.bufferedReader().readText()

            // After a successful install, the original request starts over, so the package is
            // checked again before the application itself is downloaded.
            if (exitCode == 0 && output.contains("Success", ignoreCase = true)) {
                // Installateur installé → on poursuit avec l'application cible
                telechargementApplication(nom, code, gameObject, progressCallback, resultCallback)
            } else {
                ERREUR_INSTALLATION
            }
        } catch (e: Exception) {
            Log.e("telechargementInstallateur", "Exception: ${e.message}")
            ERREUR_EXECUTION
        }
    }
}
