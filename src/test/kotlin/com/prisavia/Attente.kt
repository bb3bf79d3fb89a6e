package com.prisavia

import android.os.Looper
import com.android.canbus.CanBusHelper
import com.unity3d.player.UnityPlayer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Polls until the condition holds, running the main looper's due tasks meanwhile; fails after timeoutMs. */
fun attendre(timeoutMs: Long = 3000, message: String = "condition", condition: () -> Boolean) {
    val fin = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > fin) fail("Délai dépassé: $message")
        Thread.sleep(10)
    }
}

/** Messages Unity received on go.cb. */
fun unity(go: String, cb: String): List<String> = UnityPlayer.received(go, cb)

/** Frames sent on the bus with this id, as "bytes" text. */
fun envoyees(id: Int): List<String> =
    CanBusHelper.sent().filter { it.id == id }.map { it.toString().substringAfterLast(',') }
