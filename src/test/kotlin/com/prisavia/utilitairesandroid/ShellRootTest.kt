/*
 * Exercises plugins that act on the tablet through shell commands: brightness, root and reboot,
 * mobile data and APNs, date, time and zone, and updating from a USB stick. Each test starts with
 * an empty target/tablette folder and a cleared UnityPlayer. It reads effects back with
 * etatTablette, or through values the bridges post, which gsm and attendre collect. The telephony,
 * connectivity, settings and USB services the code also queries are set up with Robolectric
 * shadows. The APN and USB tests build on earlier steps of the same test, so their steps must stay
 * in order.
 */
package com.prisavia.utilitairesandroid

import android.content.Context
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.telephony.TelephonyManager
import com.prisavia.attendre
import com.prisavia.commande
import com.prisavia.dateheureplugin.DateHeureBridge
import com.prisavia.etatTablette
import com.prisavia.gsmplugin.GsmPlugin
import com.prisavia.gsmplugin.GsmPluginBridge
import com.prisavia.majautoplugin.MajAutoPlugin
import com.prisavia.unity
import com.prisavia.appareilUsb
import com.unity3d.player.UnityPlayer
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Jobs 17, 18, 20, 21 and 23, run through the tablet's root shell stand-in (stubs/bin). */
@RunWith(RobolectricTestRunner::class)
class ShellRootTest {

    /**
     * A getter, so each use returns the current test's application rather than one kept from an
     * earlier test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        File("target/tablette").deleteRecursively()
        UnityPlayer.clear()
    }

    @Test
    fun luminosite() {
        val plugin = LuminositePlugin()
        // Values are read back as command output, hence trim() before comparing.
        plugin.setValeurLuminosite(120)
        assertEquals("120", plugin.getValeurLuminosite().trim())
        plugin.setModeLuminosite(1)
        // The mode is polled until it reads 1 rather than checked once.
        attendre { plugin.getModeLuminosite().trim() == "1" }
        // Values just below and just above the accepted range must each throw
        // IllegalArgumentException.
        for (horsBornes in listOf(9, 256)) {
            try {
                plugin.setValeurLuminosite(horsBornes)
                fail("$horsBornes accepté")
            } catch (e: IllegalArgumentException) {
            }
        }
        // A refused value leaves the earlier 120 in place.
        assertEquals("120", plugin.getValeurLuminosite().trim())
    }

    @Test
    fun rootEtRedemarrage() {
        val root = RootMode()
        assertTrue(root.modeRoot())
        // redemarrerTablette answers "0" before the reboot shows up, so the reboot.log entry is
        // awaited.
        assertEquals("0", root.redemarrerTablette())
        attendre { etatTablette("reboot.log") == "reboot" }
    }

    /**
     * Counts the Gsm/Resultat values before the call and waits for a new one, so each call returns
     * its own answer even though older results stay in the list.
     */
    private fun gsm(appel: (String, String) -> Unit): String {
        val avant = unity("Gsm", "Resultat").size
        appel("Gsm", "Resultat")
        attendre { unity("Gsm", "Resultat").size > avant }
        return unity("Gsm", "Resultat").last()
    }

    @Test
    fun donneesMobilesEtApn() {
        GsmPluginBridge.init(context)
        // The numeric operator 20801 is mcc 208 followed by mnc 01, the same codes given to the
        // APN below.
        commande("setprop", "gsm.sim.operator.numeric", "20801")
        // Quotes and shell characters go through the shell and the SQL unchanged.
        val nom = "Web l'op \"pro\" \$HOME `id`"
        // The last two arguments are the object and method names that gsm passes for the result.
        assertEquals("true", gsm { go, cb -> GsmPluginBridge.ajouterApn(nom, "it's", "208", "01", "u", "p", go, cb) })
        // The columns printed for one APN; an unset port reads NULL.
        val ligne = "_id=1 | name=$nom | apn=it's | port=NULL | user=u | password=p | mcc=208 | mnc=01"
        assertEquals(ligne, gsm(GsmPluginBridge::getListeApn))
        assertEquals(ligne, gsm(GsmPluginBridge::getApnActuel))
        // The choice is the telephony's preferred APN.
        assertEquals("1", etatTablette("preferapn"))
        assertEquals("enable", etatTablette("svc_data"))
        assertTrue(etatTablette("am.log")!!.contains("android.intent.action.APN_CHANGED"))

        // With no user and password, both are left empty.
        assertTrue(runBlocking { GsmPlugin(context).modifierApn("it's", "Web", "internet", "208", "01", null, null) })
        assertEquals("_id=1 | name=Web | apn=internet | port=NULL | user= | password= | mcc=208 | mnc=01", gsm(GsmPluginBridge::getListeApn))
        // Selection goes by apn value: "internet" exists after the edit, while "it's" no longer
        // does and answers false.
        assertEquals("true", gsm { go, cb -> GsmPluginBridge.selectionnerApn("internet", go, cb) })
        assertEquals("false", gsm { go, cb -> GsmPluginBridge.selectionnerApn("it's", go, cb) })
        // Deleting an unknown APN answers false, and deleting the only one leaves an empty list
        // and no preferred APN.
        assertEquals("false", gsm { go, cb -> GsmPluginBridge.supprimerApn("inconnu", go, cb) })
        assertEquals("true", gsm { go, cb -> GsmPluginBridge.supprimerApn("internet", go, cb) })
        assertEquals("", gsm(GsmPluginBridge::getListeApn))
        assertEquals("Aucun APN pr\u00e9f\u00e9r\u00e9 d\u00e9fini", gsm(GsmPluginBridge::getApnActuel))
        assertEquals("true", gsm { go, cb -> GsmPluginBridge.setDonneesMobile(false, go, cb) })
        assertEquals("disable", etatTablette("svc_data"))

        // These shadows set what the status getters read: an operator name, a ready SIM, LTE and a
        // cellular active network.
        val tm = context.getSystemService(TelephonyManager::class.java)!!
        shadowOf(tm).setNetworkOperatorName("Orange")
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY)
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val cellulaire = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellulaire).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cellulaire)
        assertEquals("true", gsm(GsmPluginBridge::isDonneesMobileActive))
        assertEquals("Orange", gsm(GsmPluginBridge::getNomOperateur))
        assertEquals("Carte SIM op\u00e9rationnelle", gsm(GsmPluginBridge::getEtatSim))
        // NETWORK_TYPE_LTE is reported as "4G".
        assertEquals("4G", gsm(GsmPluginBridge::getTypeReseau))
        assertEquals("0", gsm(GsmPluginBridge::getQualiteSignalMobile))
    }

    @Test
    fun dateHeureEtFuseau() {
        DateHeureBridge.init(context)
        // Automatic time on and automatic zone off, so the two getters below must answer true and
        // false.
        Settings.Global.putInt(context.contentResolver, Settings.Global.AUTO_TIME, 1)
        Settings.Global.putInt(context.contentResolver, Settings.Global.AUTO_TIME_ZONE, 0)
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
        DateHeureBridge.getDateHeureAutomatiqueActive("Heure", "Auto")
        DateHeureBridge.getFuseauAutomatiqueActive("Heure", "FuseauAuto")
        DateHeureBridge.getFuseauHoraireActuel("Heure", "Fuseau")
        attendre {
            unity("Heure", "Auto") == listOf("true") && unity("Heure", "FuseauAuto") == listOf("false") &&
                unity("Heure", "Fuseau") == listOf("Europe/Paris")
        }

        // Arguments are day, month, year, hour and minute. The date entry holds them reordered as
        // month, day, hour, minute and year, and automatic time is switched off.
        DateHeureBridge.setDateHeureManuel("13", "12", "2026", "10", "30")
        attendre { etatTablette("date") == "121310302026" && etatTablette("settings/global/auto_time") == "0" }
        DateHeureBridge.setDateHeureAutomatique()
        attendre { etatTablette("settings/global/auto_time") == "1" }
        // A manual zone is written to persist.sys.timezone and switches automatic zone off.
        DateHeureBridge.setFuseauHoraireManuel("America/Montreal")
        attendre {
            etatTablette("props/persist.sys.timezone") == "America/Montreal" &&
                etatTablette("settings/global/auto_time_zone") == "0"
        }
        DateHeureBridge.setFuseauHoraireAutomatique()
        attendre { etatTablette("settings/global/auto_time_zone") == "1" }
    }

    @Test
    fun miseAJourDepuisCleUsb() {
        val plugin = MajAutoPlugin(context)
        // With no USB device attached, the answer is the single entry "-2".
        assertArrayEquals(arrayOf("-2"), plugin.cleUsbConnectee())

        val usb = context.getSystemService(UsbManager::class.java)!!
        // Only the device's presence is registered; the stick's files come from the folders made
        // below under /mnt/media_rw and /storage.
        shadowOf(usb).addOrUpdateUsbDevice(appareilUsb("Cle"), false)
        val cle = File("/mnt/media_rw/CLE")
        val vue = File("/storage/CLE")
        // Another volume, listed first: the stick is the last entry.
        val autre = File("/mnt/media_rw/AUTRE")
        // Only what the test lays out is removed after: the stick's folder, or its parent if missing.
        val crees = listOf(cle, vue, autre).map { if (it.parentFile!!.exists()) it else it.parentFile!! }.filter { !it.exists() }
        // crees is computed before anything is made, so folders that already existed are never
        // deleted in finally. For example, if /mnt/media_rw is absent, that whole folder is
        // removed.
        try {
            autre.mkdirs()
            for (dossier in listOf(cle, vue)) {
                dossier.mkdirs()
                File(dossier, "app.apk").writeText("apk")
            }
            // A file without the .apk ending must be left out of the list, which holds only
            // app.apk.
            File(cle, "notes.txt").writeText("-")
            assertArrayEquals(arrayOf("app.apk"), plugin.cleUsbConnectee())
            assertEquals(MajAutoPlugin.SUCCES, plugin.mettreAJourDepuisUsb("app.apk"))
            // A name missing from the stick yields ERREUR_INSTALLATION.
            assertEquals(MajAutoPlugin.ERREUR_INSTALLATION, plugin.mettreAJourDepuisUsb("absent.apk"))
            // Removing the installer answers 0, and pm.log must show the uninstall.
            assertEquals(0, plugin.desinstallerInstallateur())
            assertTrue(etatTablette("pm.log")!!.contains("uninstall com.prisavia.installationapplication"))
        } finally {
            crees.forEach { it.deleteRecursively() }
        }
    }
}
