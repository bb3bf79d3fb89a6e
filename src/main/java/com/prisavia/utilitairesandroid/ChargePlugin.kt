/*
 * Reports whether the device is plugged in by reading the plug type from the last sticky battery
 * broadcast.
 */
package com.prisavia.utilitairesandroid

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class ChargePlugin(private val context: Context) {
    fun isCharging(): Boolean {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // A null receiver just returns the last sticky battery broadcast
        val chargePlug: Int = context.registerReceiver(null, intentFilter)?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        // Any other plug value counts as not charging, including -1 when there is no broadcast or
        // no plug extra.
        return chargePlug == BatteryManager.BATTERY_PLUGGED_AC || chargePlug ==
                BatteryManager.BATTERY_PLUGGED_USB || chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS
    }
}
