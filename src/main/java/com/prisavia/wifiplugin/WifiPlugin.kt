/*
 * Wraps WifiManager to scan nearby networks, list and forget saved ones, switch Wi-Fi on or off,
 * connect to a network, and report the current SSID. Methods that need ACCESS_FINE_LOCATION check
 * it first. When it is missing, they ask the hosting Activity for it and immediately return a
 * sentinel ("PERMISSION" or a negative code) instead of waiting for the user's answer. Scanning
 * blocks the calling thread for up to two seconds on a latch released by a broadcast receiver.
 * Connecting blocks for up to five seconds while polling the connection state.
 */
package com.prisavia.wifiplugin

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Log tag shared by every message in this package.
 */
internal const val TAG = "WifiPlugin"
/**
 * Code sent with the permission request; a result handler has to compare against this value.
 */
internal const val REQUEST_CODE = 123

class WifiPlugin(private val appContext: Context)
{

    /**
     * Obtained from the application context so the manager does not hold on to an Activity.
     */
    private val wifiManager =
        appContext.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

    /* --------------------------------------------------------------------- */
    /* Utilitaire – vérifier la permission ACCESS_FINE_LOCATION               */
    /* --------------------------------------------------------------------- */
    private fun hasFineLocation(): Boolean =
        ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns true at once when permission is already granted. Otherwise it starts an asynchronous
     * request and returns false, so the caller must try again after the user answers. The cast
     * means appContext has to be an Activity whenever permission is missing.
     */
    private fun requestFineLocationIfNeeded(): Boolean
    {
        if (hasFineLocation()) return true
        ActivityCompat.requestPermissions(
            appContext as Activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_CODE
        )
        return false
    }

    fun getWifiDisponible(): String
    {
        /* 0. s’assurer que le Wi-Fi est allumé --------------------------------- */
        if (!wifiManager.isWifiEnabled)
        {
            // This deprecated setter is ignored for ordinary apps from Android 10 onward, so the
            // scan below may run with Wi-Fi still off.
            @Suppress("DEPRECATION")
            wifiManager.isWifiEnabled = true
        }

        /* 1. vérifier la permission requise pour obtenir les scanResults ------- */
        if (!hasFineLocation())
        {
            Log.e(TAG, "Permission ACCESS_FINE_LOCATION manquante.")
            requestFineLocationIfNeeded()
            return "PERMISSION"
        }

        /* 2. préparer le BroadcastReceiver ------------------------------------ */
        val latch = CountDownLatch(1)          // attendra 1 signal
        // Set by onReceive. It stays false when no scan broadcast arrives within the wait.
        var success = false                   // sera positionné par le receiver

        val scanReceiver = object : BroadcastReceiver()
        {
            override fun onReceive(ctx: Context?, intent: Intent?)
            {
                if (intent?.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                {
                    success = true
                    latch.countDown()          // débloque le await()
                }
            }
        }

        // Only scan-result broadcasts reach the receiver.
        val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)

        /* 3. enregistrer le receiver (flag NOT_EXPORTED obligatoire sur API 33+) */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // RECEIVER_NOT_EXPORTED stops other apps from delivering this action to the receiver
            // on API 33 and above.
            appContext.registerReceiver(
                scanReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        }
        else
        {
            appContext.registerReceiver(scanReceiver, filter)
        }

        try
        {
            /* 4. lancer le scan asynchrone ---------------------------------- */
            val started = wifiManager.startScan()
            // A refused scan does not abort. The wait still runs, and any cached results are
            // parsed below.
            if (!started)
            {
                Log.w(TAG, "startScan() a renvoyé false (throttling probable)")
            }

            /* 5. attendre max 2 s le résultat ------------------------------- */
            latch.await(2, TimeUnit.SECONDS)
        }
        catch (e: InterruptedException)
        {
            Log.e(TAG, "Scan interrompu", e)
        }
        finally
        {
            // Runs on timeout, on interruption and on success, so the per-call receiver never
            // stays registered. A failure while unregistering is ignored.
            try
            {
                appContext.unregisterReceiver(scanReceiver)
            }
            catch (_: Exception)
            { /* déjà désinscrit */
            }
        }

        /* 6. parser les résultats si disponibles ------------------------------- */
        val scanResults = wifiManager.scanResults        // lecture directe
        // Returns empty only when no broadcast arrived and the cache is empty. A timed-out scan
        // with older cached results still returns those results.
        if (!success && scanResults.isEmpty())
        {
            return "" // rien de nouveau et aucun cache exploitable
        }

        // Drops networks with an empty SSID and keeps the first entry for each name. Each network
        // is mapped to "SSID;level", where the level is 0–3 from four signal buckets, and the
        // entries are joined with commas, for example "Home;3,Cafe;1".
        return scanResults
            .filter { it.SSID.isNotEmpty() }
            .distinctBy { it.SSID }                      // supprime les doublons
            .map { sr ->
                val niveau = WifiManager.calculateSignalLevel(sr.level, 4)
                "${sr.SSID};$niveau"
            }
            .joinToString(",")
    }

    fun getWifiDejaEnregistrer(): String
    {
        if (!hasFineLocation())
        {
            Log.e(TAG, "Permission ACCESS_FINE_LOCATION manquante.")
            requestFineLocationIfNeeded()
            return "PERMISSION"
        }

        // A null list gives "". SSIDs are returned as stored, usually in quotes, for example
        // "\"Home\"", and are joined with ", ".
        val configuredNetworks = wifiManager.configuredNetworks ?: return ""
        return configuredNetworks
            .map { it.SSID.trim() }
            .joinToString (", ")
    }

    /**
     * Return codes: -1 for missing permission, -2 when no saved list is available, -4 when the
     * SSID is not saved, -3 when removal was refused, and 0 when the network was removed.
     */
    fun oublierReseau(ssid: String): Int {
        if (!hasFineLocation()) {
            Log.e(TAG, "Permission ACCESS_FINE_LOCATION manquante.")
            requestFineLocationIfNeeded() // Demander la permission si ce n'est pas encore fait
            return -1
        }
        
        // Saved SSIDs are compared in quotes, so Home is matched as "\"Home\"". Input that already
        // starts with a quote is used unchanged.
        val configuredNetworks = wifiManager.configuredNetworks ?: return -2
        
        // Normaliser le SSID (ajouter des guillemets si nécessaires)
        val ssidAvecGuillemets = if (!ssid.startsWith("\"")) {
            "\"$ssid\""
        } else {
            ssid
        }
        
        // Chercher le réseau correspondant au SSID
        val reseauAOublier = configuredNetworks.find { it.SSID == ssidAvecGuillemets }
        
        // Only the first saved configuration with an exactly equal SSID is removed.
        return if (reseauAOublier != null) {
            // Supprimer le réseau
            val success = wifiManager.removeNetwork(reseauAOublier.networkId)
            if (success) 0 else -3 // "Le réseau a été supprimé avec succès"
        } else {
            -4// "Le réseau ne fait pas partie des réseaux enregistrés"
        }
    }
    
    /**
     * @return : 0 - L'état du WiFi a été correctement modifié
     *           1 - L'état du WiFi n'a pas été correctement modifié
     */
    fun setWifi(on: Boolean): Int
    {
        // A result of 0 only means the setter did not throw; its own outcome is not read.
        try
        {
            @Suppress("DEPRECATION")
            wifiManager.isWifiEnabled = on
            return 0
        }
        catch (e: Exception) { return 1 }
    }
    
    
    /**
     * Return codes: -100 for missing permission, -2 for an empty password on an unsaved network,
     * -1 when adding fails, -3 when no connection is made within 5 s, and 0 when connected.
     */
    fun connexionWifi(ssid: String, password: String?): Int
    {
        if (!hasFineLocation())
        {
            requestFineLocationIfNeeded(); return -100
        }
        
        val cible = "\"$ssid\"" // SSID entre guillemets
        
        /* ---------------------------------------------------------------
           1) Déjà enregistré ?  On réutilise l’identifiant.
        --------------------------------------------------------------- */
        val existant = wifiManager.configuredNetworks?.firstOrNull { it.SSID == cible }
        val networkId: Int
        // An already-saved network is reused as it is, and the password argument is then ignored.
        if (existant != null)
        {
            networkId = existant.networkId
        }
        else
        {
            /* -----------------------------------------------------------
               2) Inconnu  →  on le configure et on l’enregistre
            ----------------------------------------------------------- */
            val conf = WifiConfiguration().apply {
                SSID = cible
                // A null password builds an open-network configuration. An empty password also
                // reaches this branch but is rejected below before anything is added.
                if (!password.isNullOrEmpty())
                {
                    // A quoted preSharedKey is treated as a passphrase rather than a raw hex key.
                    preSharedKey = "\"$password\""
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK) // WPA/WPA2
                }
                else
                {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE) // réseau ouvert
                }
            }
            if (password != null && password.isEmpty()) return -2        // mot de passe vide refusé
            networkId = wifiManager.addNetwork(conf)
            // addNetwork returns -1 when the configuration is refused.
            if (networkId == -1) return -1                                // erreur d’ajout
        }
        
        /* ---------------------------------------------------------------
           3) Activation + tentative de connexion
        --------------------------------------------------------------- */
        val ok = connectAndWait(ssid, networkId, timeoutMs = 5_000)
        
        /* ---------------------------------------------------------------
           4) Si échec *et* réseau que l’on vient d’ajouter → nettoyage
        --------------------------------------------------------------- */
        if (!ok && existant == null)
        {
            // Only a network added by this call is removed after a failed attempt, so an
            // already-saved network survives a failed connection.
            try
            {
                wifiManager.removeNetwork(networkId)
            }
            catch (_: Exception)
            {
            }
        }
        
        return if (ok) 0 else -3                                 // 0 = connecté, -3 = échec
    }
    
// ------------------------------------------------------------------
//  Fonction utilitaire :  active le network et attend la connexion
// ------------------------------------------------------------------
    private fun connectAndWait(
        targetSsid: String,
        netId: Int,
        timeoutMs: Long
    ): Boolean
    {
        // Disconnecting, enabling with disableOthers = true and then reconnecting steers the
        // supplicant to this network alone.
        wifiManager.disconnect()
        wifiManager.enableNetwork(netId, /* disableOthers = */ true)
        wifiManager.reconnect()
        
        val debut = System.currentTimeMillis()
        // Polls every 200 ms, so a 5000 ms timeout allows about 25 checks.
        while (System.currentTimeMillis() - debut < timeoutMs)
        {
            // Success needs both a COMPLETED supplicant state and the target SSID. A completed
            // link to another network keeps the loop waiting.
            val info = wifiManager.connectionInfo
            // getSSID() renvoie le nom entre guillemets : on les retire avant comparaison
            if (info?.supplicantState == SupplicantState.COMPLETED &&
                info.ssid?.trim('"') == targetSsid
            ) return true
            try
            {
                // An interruption is swallowed and polling continues until the timeout.
                Thread.sleep(200)
            }
            catch (_: InterruptedException)
            {
            }
        }
        return false
    }
    
    fun getWifiSsidActuel(): String
    {
        if (!hasFineLocation())
        {
            requestFineLocationIfNeeded(); return "PERMISSION"
        }
        
        val info = wifiManager.connectionInfo
        // The SSID is returned still in quotes. The platform's "<unknown ssid>" placeholder is
        // mapped to NON_CONNECTE below.
        val ssid = info?.ssid?.trim() ?: "NON_CONNECTE"  // ex : "\"MonReseau\""
        return if (ssid == "<unknown ssid>") "NON_CONNECTE" else ssid
    }
    
    
    /**
     * Reports only whether the Wi-Fi radio is on, not whether it is connected, and needs no
     * location permission.
     */
    fun getEtatWifi(): Boolean = wifiManager.isWifiEnabled
}
