/*
 * Runs MajAutoBridge.telechargementApplication against a MockWebServer that serves files at
 * /mise-a-jour/telechargement/<name>/<code>. It then checks the answer posted to "Maj"/"Resultat",
 * the file saved in the cache, the progress entries and the logs read through etatTablette. setUp
 * empties target/tablette, clears UnityPlayer, builds an activity and points
 * MajAutoPlugin.adresseServeur at the server. Each test fills fichiers before it downloads, and
 * the dispatcher answers from that map.
 */
package com.prisavia.majautoplugin

import android.app.Activity
import android.content.pm.PackageInfo
import com.prisavia.attendre
import com.prisavia.etatTablette
import com.prisavia.unity
import com.unity3d.player.UnityPlayer
import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 22: the remote update, against a local stand-in of the update server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class MajAutoBridgeTest {

    private val installateur = "com.prisavia.installationapplication"
    private val serveur = MockWebServer()
    /**
     * Responses keyed by request path; any path missing from the map gets a 404.
     */
    private val fichiers = mutableMapOf<String, MockResponse>()
    private lateinit var activite: Activity

    @Before
    fun setUp() {
        File("target/tablette").deleteRecursively()
        UnityPlayer.clear()
        activite = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activite
        serveur.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The tablet's pm registers the installer it installs; the stand-in pm cannot.
                if (request.path!!.endsWith("/installateur.apk/1234")) installerInstallateur()
                return fichiers[request.path] ?: MockResponse().setResponseCode(404)
            }
        }
        // Port 0 lets the system pick a free port; the real address is read back from serveur.url
        // on the next line.
        serveur.start(InetAddress.getByName("127.0.0.1"), 0)
        MajAutoPlugin.adresseServeur = serveur.url("/").toString().trimEnd('/')
    }

    @After
    fun tearDown() = serveur.shutdown()

    private fun installerInstallateur() =
        shadowOf(activite.packageManager).installPackage(PackageInfo().apply { packageName = installateur })

    private fun servir(nom: String, code: String, octets: Int) {
        // The body is octets bytes, each set to 1. The key is the path the dispatcher receives, so
        // servir("app.apk", "42", …) answers /mise-a-jour/telechargement/app.apk/42.
        fichiers["/mise-a-jour/telechargement/$nom/$code"] = MockResponse().setBody(Buffer().write(ByteArray(octets) { 1 }))
    }

    private fun telecharger(nom: String, code: String): String {
        MajAutoBridge.telechargementApplication(nom, code, "Maj", "Progression", "Resultat")
        // The wait ends once a result is present, and single() then also fails if more than one
        // result was posted.
        attendre(10_000) { unity("Maj", "Resultat").isNotEmpty() }
        return unity("Maj", "Resultat").single()
    }

    @Test
    fun telechargementEtInstallation() {
        installerInstallateur()
        servir("app.apk", "42", 2 * 1024 * 1024)
        assertEquals("0", telecharger("app.apk", "42"))
        assertEquals(2 * 1024 * 1024L, File(activite.cacheDir, "maj.apk").length())
        // Only the last progress entry is checked; for a 2 MiB download it must read
        // "2.0|2.0|0|0".
        assertEquals("2.0|2.0|0|0", unity("Maj", "Progression").last())
        assertTrue(etatTablette("am.log")!!.contains("am start -n $installateur/.MainActivity"))
    }

    @Test
    fun installateurAbsent_installeDAbord() {
        // No installer is registered beforehand, so the run must fetch installateur.apk/1234
        // before app.apk, and pm.log must record that install.
        servir("installateur.apk", "1234", 1000)
        servir("app.apk", "42", 1000)
        assertEquals("0", telecharger("app.apk", "42"))
        assertTrue(etatTablette("pm.log")!!.contains("install installateur.apk"))
        assertTrue(etatTablette("am.log")!!.contains("am start"))
    }

    @Test
    fun erreursDuServeur() {
        installerInstallateur()
        // A path missing from fichiers gets a 404 and the result "-1".
        assertEquals("-1", telecharger("absent.apk", "42"))
        // Clears the first result so that single() in telecharger sees only the second one, "-2"
        // for an empty body.
        UnityPlayer.clear()
        servir("vide.apk", "42", 0)
        assertEquals("-2", telecharger("vide.apk", "42"))
    }
}
