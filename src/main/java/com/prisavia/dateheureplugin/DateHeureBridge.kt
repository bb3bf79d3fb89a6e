package com.prisavia.dateheureplugin

import android.content.Context
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * DateHeureBridge — Pont pour Unity.
 *
 * Toutes les méthodes @JvmStatic lancent une coroutine sur un thread de pool
 * (Dispatchers.IO) et rendent la main immédiatement.
 *
 * Les lectures (getDateHeureAutomatiqueActive, getFuseauAutomatiqueActive,
 *    getFuseauHoraireActuel) reçoivent un gameObject + callback en paramètres ;
 *    le résultat est renvoyé au thread principal via UnitySendMessage (withContext Main).
 *
 * Les setters (setX) n'ont pas de valeur de retour et ne renvoient rien à Unity.
 */
object DateHeureBridge {

    /**
     * The SupervisorJob keeps one failed coroutine from cancelling the shared scope, so later
     * calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ─── Envoi vers UnitySendMessage sur le thread principal ──────────────────
    private suspend fun envoi(gameObject: String, callback: String, msg: String) {
        // The result is sent to Unity from the main thread. The calling coroutine suspends until
        // the send is done.
        withContext(Dispatchers.Main) {
            UnityPlayer.UnitySendMessage(gameObject, callback, msg)
        }
    }

    // ── Initialisation ────────────────────────────────────────────────────────

    @JvmStatic
    fun init(context: Context) {
        // This runs on the caller's thread, unlike the other methods, which launch a coroutine.
        DateHeurePlugin.init(context)
    }

    // ── Lectures — avec gameObject + callback ─────────────────────────────────

    @JvmStatic
    fun getDateHeureAutomatiqueActive(gameObject: String, callback: String) {
        scope.launch {
            // Any failure is reported as "false", so Unity cannot tell a read error from a
            // disabled setting.
            val v = try { DateHeurePlugin.getDateHeureAutomatiqueActive() } catch (_: Throwable) { false }
            envoi(gameObject, callback, if (v) "true" else "false")
        }
    }

    @JvmStatic
    fun getFuseauAutomatiqueActive(gameObject: String, callback: String) {
        scope.launch {
            val v = try { DateHeurePlugin.getFuseauAutomatiqueActive() } catch (_: Throwable) { false }
            envoi(gameObject, callback, if (v) "true" else "false")
        }
    }

    @JvmStatic
    fun getFuseauHoraireActuel(gameObject: String, callback: String) {
        scope.launch {
            // On failure, Unity receives the literal "Inconnu" instead of a time zone name.
            val v = try { DateHeurePlugin.getFuseauHoraireActuel() } catch (_: Throwable) { "Inconnu" }
            envoi(gameObject, callback, v)
        }
    }

    // ── Setters — lancés sur un thread de pool (jamais sur le main thread) ────

    @JvmStatic
    fun setDateHeureManuel(jj: String, mm: String, aaaa: String, hh: String, min: String) {
        // The call returns before the change runs, and the strings are passed through unchecked.
        // No result or error is sent back to Unity.
        scope.launch { DateHeurePlugin.setDateHeureManuel(jj, mm, aaaa, hh, min) }
    }

    @JvmStatic
    fun setDateHeureAutomatique() {
        scope.launch { DateHeurePlugin.setDateHeureAutomatique() }
    }

    @JvmStatic
    fun setFuseauHoraireAutomatique() {
        scope.launch { DateHeurePlugin.setFuseauHoraireAutomatique() }
    }

    @JvmStatic
    fun setFuseauHoraireManuel(fuseau: String) {
        scope.launch { DateHeurePlugin.setFuseauHoraireManuel(fuseau) }
    }
}
