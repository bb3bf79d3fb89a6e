/*
 * Checks that CoroutinePlugin calls its JavaCallback on the main thread with a rising count, one
 * tick a second. The test pauses Robolectric's main looper and advances its clock by hand. It
 * reads the first tick at once, stops the plugin and sees no ticks during a later idle, then
 * restarts it.
 */
package com.prisavia.coroutineplugin

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 24: ticks a second apart on the main thread, Robolectric's main looper clock advanced by hand. */
@RunWith(RobolectricTestRunner::class)
class CoroutinePluginTest {

    @Test
    fun tops() {
        val tops = mutableListOf<String>()
        val boucle = shadowOf(Looper.getMainLooper())
        val plugin = CoroutinePlugin(object : JavaCallback {
            override fun onJavaCallback(comRecData: String) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper())
                tops.add(comRecData)
            }
        })
        plugin.startCoroutine()
        boucle.idle()
        assertEquals(listOf("0"), tops)
        // Advancing 2500 ms after the first tick covers the ticks at 1000 and 2000 ms but not the
        // one at 3000 ms, giving exactly three values.
        boucle.idleFor(Duration.ofMillis(2500))
        assertEquals(listOf("0", "1", "2"), tops)
        plugin.stopCoroutine()
        boucle.idleFor(Duration.ofSeconds(5))
        assertEquals(3, tops.size)

        tops.clear()
        plugin.startCoroutine()
        // After a restart the count begins at 0 again, and 20 s yields only the ten values 0 to 9,
        // so a run emits no more than ten ticks.
        boucle.idleFor(Duration.ofSeconds(20))
        assertEquals((0..9).map { it.toString() }, tops)
    }
}
