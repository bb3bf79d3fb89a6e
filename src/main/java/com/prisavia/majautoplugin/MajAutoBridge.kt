package com.prisavia.majautoplugin

import android.util.Log
import com.unity3d.player.UnityPlayer

/**
 * Entry point for Unity. Results return as strings through UnitySendMessage to the named
 * GameObject methods.
 */
object MajAutoBridge {

    /**
     * Lance le téléchargement et l'installation d'une application depuis le serveur de mise à jour.
     *
     * @param nom              Nom du fichier à télécharger
     * @param code             Code de téléchargement transmis au serveur
     * @param gameObject       GameObject Unity qui recevra les callbacks
     * @param progressCallback Callback progression : "telechargeMo|totalMo|vitesseMo|restantSec"
     * @param resultCallback   Callback résultat : code retourné par MajAutoPlugin.telechargementApplication
     *
     * Résultats possibles :
     *   0  → succès
     *  -1  → erreur téléchargement / installation
     *  -2  → fichier manquant ou exception
     *  -3  → échec du renommage ou exception pendant le téléchargement
     */
    @JvmStatic
    fun telechargementApplication(
        nom: String,
        code: String,
        gameObject: String,
        progressCallback: String,
        resultCallback: String
    ) {
        // The download and the root commands block, so the work runs on a new thread and the
        // caller returns at once.
        Thread {
            try {
                val context = UnityPlayer.currentActivity.applicationContext
                val plugin  = MajAutoPlugin(context)

                val resultat = plugin.telechargementApplication(
                    nom,
                    code,
                    gameObject,
                    progressCallback,
                    resultCallback
                )

                // The result code is sent as its decimal text, for example "-3".
                UnityPlayer.UnitySendMessage(gameObject, resultCallback, resultat.toString())

            } catch (e: Exception) {
                // Any exception, including the lack of a current activity, still sends
                // ERREUR_EXCEPTION (-2), so Unity always receives one result message.
                Log.e("MajAutoBridge", "telechargementApplication error", e)
                UnityPlayer.UnitySendMessage(
                    gameObject,
                    resultCallback,
                    MajAutoPlugin.ERREUR_EXCEPTION.toString()
                )
            }
        }.start()
    }
}
