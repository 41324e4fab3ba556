/*
 * Runs under Robolectric to check three WallpaperUtils paths: sending display metrics to an
 * EngineJni through EngineDisplayListener, stopping the download service, and searching a view
 * tree. sendMetrics builds a fresh EngineJni for each call and returns it, so each assertion reads
 * only what that call sent.
 */
package app.wallpaper

import android.app.Activity
import android.content.ContextWrapper
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.qingjing.wallpaper_android.install.DownloadForegroundService
import engine.EngineDisplayListener
import engine.EngineJni
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DisplayServiceViewTest {
    private fun sendMetrics(context: android.content.Context): EngineJni {
        val jni = EngineJni()
        WallpaperUtils.updateDisplayMetrics(context, EngineDisplayListener(jni))
        return jni
    }

    @Test
    fun sendsWindowMetricsToEngine() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val jni = sendMetrics(ContextWrapper(activity))
        // The default Robolectric screen gives 320 x 470 at density 1 on display 0, even through a
        // ContextWrapper. The plain application context gives display id -1.
        assertEquals(listOf(0f, 320f, 470f, 1f), listOf(jni.displayId.toFloat(), jni.width, jni.height, jni.density))
        assertEquals(-1, sendMetrics(RuntimeEnvironment.getApplication()).displayId)
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xxhdpi")
    fun sendsMetricsOfConfiguredScreen() {
        val jni = sendMetrics(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals(listOf(1200f, 2400f, 3f), listOf(jni.width, jni.height, jni.density))
    }

    @Test
    fun stopsDownloadService() {
        val controller = Robolectric.buildService(DownloadForegroundService::class.java).create()
        // onCreate sets instance, so after create() it is the controller's service.
        assertSame(controller.get(), DownloadForegroundService.instance)
        val application = RuntimeEnvironment.getApplication()
        WallpaperUtils.stopDownloadService(application)
        // stopDownloadService both takes the running service out of the foreground and sends a
        // stop request for its class through the application.
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        assertEquals(
            DownloadForegroundService::class.java.name,
            shadowOf(application).nextStoppedService.component?.className
        )
        // destroy runs onDestroy, which clears instance.
        controller.destroy()
        assertNull(DownloadForegroundService.instance)
    }

    @Test
    fun searchesViewTreeInPreOrder() {
        val context = RuntimeEnvironment.getApplication()
        val target = TextView(context)
        val root = FrameLayout(context).apply {
            addView(TextView(context))
            addView(LinearLayout(context).apply { addView(FrameLayout(context).apply { addView(target) }) })
        }
        val visited = ArrayList<android.view.View>()
        // The predicate records every view it sees. Pre-order visits the root, the first TextView,
        // the LinearLayout, the inner FrameLayout and then the target, giving five visits.
        assertTrue(WallpaperUtils.anyViewMatches(root) { visited.add(it); it === target })
        assertEquals(5, visited.size)
        assertSame(root, visited[0])
        assertFalse(WallpaperUtils.anyViewMatches(root) { false })
        // A null root matches nothing, even when the predicate always returns true.
        assertFalse(WallpaperUtils.anyViewMatches(null) { true })
    }
}
