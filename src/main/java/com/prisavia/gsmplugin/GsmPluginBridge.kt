/*
 * Exposes APN management and cellular-network queries to Unity as static entry points. Each entry
 * point launches a coroutine on the IO dispatcher, calls the matching GsmPlugin method there, then
 * switches to the main dispatcher to send the result as a string to the named Unity game object
 * and method through UnitySendMessage. init must run before any other call, and because calls are
 * not awaited, results from several calls can arrive in any order.
 */
package com.prisavia.gsmplugin

import android.content.Context
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object GsmPluginBridge {

    /**
     * Shared by every entry point, so launched operations run concurrently on the IO thread pool
     * and are never awaited or cancelled here.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Assigned only by init; a call made before it fails inside its coroutine when this field is
     * read, so the caller sees no exception and no callback is sent.
     */
    private lateinit var gsmPlugin: GsmPlugin

    /**
     * JvmStatic makes these static Java methods, so Unity can call them on the class without going
     * through the object instance.
     */
    @JvmStatic
    fun init(context: Context) {
        // Calling init again replaces the plugin, and coroutines that have not yet read this field
        // will use the new one.
        gsmPlugin = GsmPlugin(context)
    }

    // ========================================
    // APN
    // ========================================

    @JvmStatic
    fun ajouterApn(nom: String, apn: String, mcc: String, mnc: String,
                   user: String, pwd: String, gameObject: String, callback: String) {
        // The caller returns at once; the result reaches Unity later, as long as the plugin call
        // does not throw.
        scope.launch {
            val success = gsmPlugin.ajouterApn(nom, apn, mcc, mnc, user, pwd)
            withContext(Dispatchers.Main) {
                // UnitySendMessage carries only strings, so the Boolean arrives as the text "true"
                // or "false".
                UnityPlayer.UnitySendMessage(gameObject, callback, success.toString())
            }
        }
    }

    @JvmStatic
    fun modifierApn(ancienApn: String, nom: String, apn: String,
                    mcc: String, mnc: String, user: String, pwd: String,
                    gameObject: String, callback: String) {
        scope.launch {
            val success = gsmPlugin.modifierApn(ancienApn, nom, apn, mcc, mnc, user, pwd)
            withContext(Dispatchers.Main) {
                UnityPlayer.UnitySendMessage(gameObject, callback, success.toString())
            }
        }
    }

    @JvmStatic
    fun supprimerApn(apn: String, gameObject: String, callback: String) {
        scope.launch {
            val success = gsmPlugin.supprimerApn(apn)
            withContext(Dispatchers.Main) {
                UnityPlayer.UnitySendMessage(gameObject, callback, success.toString())
            }
        }
    }

    @JvmStatic
    fun selectionnerApn(apn: String, gameObject: String, callback: String) {
        scope.launch {
            val success = gsmPlugin.selectionnerApn(apn)
            withContext(Dispatchers.Main) {
                UnityPlayer.UnitySendMessage(gameObject, callback, success.toString())
            }
        }
    }

    @JvmStatic
    fun getApnActuel(gameObject: String, callback: String) {
        scope.launch {
            val apn = gsmPlugin.getApnActuel()
            withContext(Dispatchers.Main) {
                // The returned value is forwarded unchanged, so its format is whatever
                // getApnActuel produces.
                UnityPlayer.UnitySendMessage(gameObject, callback, apn)
            }
        }
    }

    @JvmStatic
    fun getListeApn(gameObject: String, callback: String) {
        scope.launch {
            val apns = gsmPlugin.getListeApn()
            withContext(Dispatchers.Main) {
                // The whole list is delivered as a single message string.
                UnityPlayer.UnitySendMessage(gameObject, callback, apns)
            }
        }
    }

    // ========================================
    // RÉSEAU CELLULAIRE
    // ========================================

    @JvmStatic
    fun isDonneesMobileActive(gameObject: String, callback: String) {
        scope.launch {
            val active = gsmPlugin.isDonneesMobileActive()
            withContext(Dispatchers.Main) {
                UnityPlayer.UnitySendMessage(gameObject, callback, active.toString())
            }
        }
    }

    @JvmStatic
    fun getNomOperateur(gameObject: String, callback: String) {
        scope.launch {
            val nom = gsmPlugin.getNomOperateur()
            withContext(Dispatchers.Main) {
                UnityPlayer.UnitySendMessage(gameObject, callback, nom)
            }
        }
    }

    @JvmStatic
    fun getEtatSim(gameObject: String, callback: String) {
        scope.launch {
            val etat = gsmPlugin.getEtatSim()
            withContext(Dispatchers.Main) {
                UnityPlayer.UnitySendMessage(gameObject, callback, etat)
            }
        }
    }

    @JvmStatic
    fun getQualiteSignalMobile(gameObject: String, callback: String) {
        scope.launch {
            val qualite = gsmPlugin.getQualiteSignalMobile()
            withContext(Dispatchers.Main) {
                // The quality value is sent as its toString text, and Unity must parse it back.
                UnityPlayer.UnitySendMessage(gameObject, callback, qualite.toString())
            }
        }
    }

    @JvmStatic
    fun getTypeReseau(gameObject: String, callback: String) {
        scope.launch {
            val type = gsmPlugin.getTypeReseau()
            withContext(Dispatchers.Main) {
                UnityPlayer.UnitySendMessage(gameObject, callback, type)
            }
        }
    }

    @JvmStatic
    fun setDonneesMobile(active: Boolean, gameObject: String, callback: String) {
        scope.launch {

            // The return value, if any, is not used here.
            gsmPlugin.setDonneesMobile(active)

            withContext(Dispatchers.Main) {
                // "true" is sent whenever setDonneesMobile returns normally; if it throws, no
                // callback is sent at all.
                UnityPlayer.UnitySendMessage(gameObject, callback, "true")
            }

        }
    }
}
