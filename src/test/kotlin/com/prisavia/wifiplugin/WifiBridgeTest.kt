/*
 * Drives WifiBridge through Robolectric's WifiManager and permission shadows, checking the string
 * each call posts to "Wifi"/"Resultat". Order matters: a call before init answers
 * ERROR_NOT_INITIALIZED. The network saved by connexionWifi is the one later listed and forgotten.
 * Denying location permission at the end changes the answers of the calls that need it.
 */
package com.prisavia.wifiplugin

import android.Manifest
import android.app.Activity
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import com.prisavia.attendre
import com.prisavia.unity
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** Job 14: Wi-Fi through WifiBridge, Robolectric playing the tablet's Wi-Fi. */
@RunWith(RobolectricTestRunner::class)
class WifiBridgeTest {

    /**
     * Waits for an entry beyond those already there and returns it, so each call yields its own
     * answer.
     */
    private fun wifi(appel: (String, String) -> Unit): String {
        val avant = unity("Wifi", "Resultat").size
        appel("Wifi", "Resultat")
        attendre(5000) { unity("Wifi", "Resultat").size > avant }
        return unity("Wifi", "Resultat").last()
    }

    @Test
    fun wifi() {
        UnityPlayer.clear()
        assertEquals("ERROR_NOT_INITIALIZED", wifi(WifiBridge::getEtatWifi))

        val activite = Robolectric.buildActivity(Activity::class.java).setup().get()
        val application = shadowOf(activite.application)
        application.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        WifiBridge.init(activite)
        val manager = activite.applicationContext.getSystemService(WifiManager::class.java)!!
        // The same SSID appears twice: the expected result keeps one Ferme, with the stronger -50
        // level.
        shadowOf(manager).setScanResults(listOf(
            ScanResult().apply { SSID = "Ferme"; level = -50 },
            ScanResult().apply { SSID = "Ferme"; level = -80 },
            ScanResult().apply { SSID = "Hangar"; level = -90 },
        ))
        // Levels use the same four-step scale as the expected string rather than fixed numbers.
        val niveau = { dbm: Int -> WifiManager.calculateSignalLevel(dbm, 4) }
        assertEquals("Ferme;${niveau(-50)},Hangar;${niveau(-90)}", wifi(WifiBridge::getWifiDisponible))

        // A completed supplicant state with SSID Maison makes the connection appear established.
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("Maison")
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
        shadowOf(manager).setConnectionInfo(info)
        assertEquals("0", wifi { go, cb -> WifiBridge.connexionWifi("Maison", "secret", go, cb) })
        // A null password is accepted too, answering "0".
        assertEquals("0", wifi { go, cb -> WifiBridge.connexionWifi("Maison", null, go, cb) })
        // SSIDs come back inside double quotes.
        assertEquals("\"Maison\"", wifi(WifiBridge::getWifiDejaEnregistrer))
        assertEquals("\"Maison\"", wifi(WifiBridge::getWifiSsidActuel))
        // An unsaved network answers "-4"; forgetting Maison then empties the saved list.
        assertEquals("-4", wifi { go, cb -> WifiBridge.oublierReseau("Inconnu", go, cb) })
        assertEquals("0", wifi { go, cb -> WifiBridge.oublierReseau("Maison", go, cb) })
        assertEquals("", wifi(WifiBridge::getWifiDejaEnregistrer))

        assertEquals("0", wifi { go, cb -> WifiBridge.setWifi(false, go, cb) })
        assertEquals("false", wifi(WifiBridge::getEtatWifi))
        assertEquals("0", wifi { go, cb -> WifiBridge.setWifi(true, go, cb) })
        assertEquals("true", wifi(WifiBridge::getEtatWifi))

        // Without ACCESS_FINE_LOCATION, scanning answers PERMISSION, forgetting "-1" and
        // connecting "-100".
        application.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("PERMISSION", wifi(WifiBridge::getWifiDisponible))
        assertEquals("-1", wifi { go, cb -> WifiBridge.oublierReseau("Maison", go, cb) })
        assertEquals("-100", wifi { go, cb -> WifiBridge.connexionWifi("Maison", "secret", go, cb) })
    }
}
