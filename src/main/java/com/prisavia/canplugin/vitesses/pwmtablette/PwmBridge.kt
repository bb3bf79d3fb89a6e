/*
 * Gives Unity access to CanPlugin's PWM and speed calls. Each method runs its call on a new
 * thread. It then reports the outcome as text through BridgeUtils.sendToUnity to the given game
 * object and callback method.
 */
package com.prisavia.canplugin.vitesses.pwmtablette

import android.util.Log

import com.prisavia.canplugin.BridgeUtils
import com.prisavia.canplugin.CanPlugin

import kotlin.concurrent.thread

object PwmBridge {

    @JvmStatic
    fun setPWMSwitch(pwmSwitch: Int, gameObject: String, callback: String) {
        thread {
            // The result code from CanPlugin is passed on unchanged, as its decimal string.
            val resultatCode = CanPlugin.setPWMSwitch(pwmSwitch)

            BridgeUtils.sendToUnity(gameObject, callback, resultatCode.toString())
        }
    }

    @JvmStatic
    fun setPWMValue(pwmType: Int, dutyCycle: Int, frequence: Int, gameObject: String, callback: String) {
        thread {
            val resultatCode = CanPlugin.setPWMValue(pwmType, dutyCycle, frequence)

            BridgeUtils.sendToUnity(gameObject, callback, resultatCode.toString())
        }
    }

    @JvmStatic
    fun setVitesse(impulsions: Int, vitesse: Float, gameObject: String, callback: String) {
        thread {
            try {
                // This call returns no code, so success is reported as "0" and any exception as
                // "-1".
                CanPlugin.setVitesse(impulsions, vitesse)
                BridgeUtils.sendToUnity(gameObject, callback, "0")
            } catch (e: Exception) {
                Log.d("CanPwmBridge", "setVitesse error", e)
                BridgeUtils.sendToUnity(gameObject, callback, "-1")
            }
        }
    }
}
