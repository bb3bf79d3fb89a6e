/*
 * Watches battery broadcasts and tells a Unity object whether the device is on external power,
 * sending "1" or "0" only when that state flips. start registers a single receiver and keeps it,
 * with the last sent state, in this object's fields. stop unregisters it and clears both, so a
 * later start reports the current state again.
 */
package com.prisavia.utilitairesandroid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.unity3d.player.UnityPlayer

object ChargePluginBridge
{
    // Non-null while registered. start returns early while it is set, so repeated calls never
    // register a second receiver.
    private var receiver: BroadcastReceiver? = null
    // Null means nothing has been sent yet, so the first broadcast after start always produces a
    // message.
    private var lastState: Boolean? = null
    
    @JvmStatic
    fun start(go: String, cb: String, context: Context)
    {
        if (receiver != null) return
        
        receiver = object : BroadcastReceiver()
        {
            override fun onReceive(ctx: Context?, intent: Intent?)
            {
                if (intent?.action == Intent.ACTION_BATTERY_CHANGED)
                {
                    // A missing extra gives -1 and an unplugged battery gives 0. Neither matches
                    // the AC, USB or wireless constants, so both read as not charging.
                    val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                    val isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                            plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                            plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS
                    
                    // N'envoie le message à Unity que lorsque l'état de charge change
                    if (lastState != isCharging)
                    {
                        lastState = isCharging
                        UnityPlayer.UnitySendMessage(go, cb, if (isCharging) "1" else "0")
                    }
                }
            }
        }
        
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        context.registerReceiver(receiver, filter)
    }
    
    @JvmStatic
    fun stop(context: Context) {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
        lastState = null
    }
}
