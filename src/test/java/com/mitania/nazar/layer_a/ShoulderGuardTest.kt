/*
 * Tests layer A, the screen shield, on Robolectric. GuardScope reads its scope from the
 * SharedPreferences file the Flutter UI writes, where keys carry the "flutter." prefix, and from
 * the usage-stats app op. FaceCountAnalyzer turns camera frames into threat reports.
 * ShoulderGuardService's private onThreat shows or removes a warning window and passes each change
 * to the sink attached through ProtectionController.
 */
package com.mitania.nazar.layer_a

import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.mitania.nazar.Host
import com.mitania.nazar.layer_b.ProtectionController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ShoulderGuardTest {
    private lateinit var app: Application

    @Before fun setUp() { app = Host.boot() }

    /** A camera frame as CameraX hands it to the analyzer. */
    private class Frame(private val bmp: Bitmap) : ImageProxy {
        /**
         * Set only by close. The tests check it to show the analyzer closes every frame, whether
         * it reported on it, skipped it or had already been released.
         */
        var closed = false
        override fun close() { closed = true }
        override fun getCropRect() = Rect(0, 0, bmp.width, bmp.height)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getHeight() = bmp.height
        override fun getWidth() = bmp.width
        override fun getPlanes() = emptyArray<ImageProxy.PlaneProxy>()
        override fun getImage() = null
        override fun toBitmap() = bmp
        override fun getImageInfo() = object : ImageInfo {
            override fun getTagBundle() = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
    }

    /**
     * With nothing saved, modeAll is true. The saved list is one comma-separated string with a
     * space after the comma, and the test expects "com.mail" to match anyway, while an unlisted
     * package does not.
     */
    @Test fun scopeFollowsTheSettingsTheUiSaved() {
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertTrue(GuardScope.modeAll(app))
        prefs.edit().putBoolean("flutter.guard_all_apps", false).putString("flutter.protected_apps", "com.bank, com.mail").commit()
        assertFalse(GuardScope.modeAll(app))
        assertTrue(GuardScope.isProtected(app, "com.mail"))
        assertFalse(GuardScope.isProtected(app, "com.game"))

        // Usage access follows the GET_USAGE_STATS app op for this app's uid and package:
        // MODE_IGNORED gives false and MODE_ALLOWED gives true.
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        assertFalse(GuardScope.hasUsageAccess(app))
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        assertTrue(GuardScope.hasUsageAccess(app))
    }

    @Test fun analyzerReportsEachChangeInTheThreatOnce() {
        val reports = ArrayList<Boolean>()
        val analyzer = FaceCountAnalyzer(app) { reports.add(it) }
        // Four frames give three reports. Owner gives the first report, false. The first pair
        // flips it to true. The repeated pair changes nothing and is not reported. Intruder flips
        // it back to false.
        val frames = listOf("owner", "pair", "pair", "intruder").map { Frame(Host.face(it)) }
        Host.offMain { frames.forEach(analyzer::analyze) }
        assertEquals(listOf(false, true, false), reports)
        assertTrue(frames.all { it.closed })

        // After release nothing more is reported, but the frames handed in are still closed.
        analyzer.release()
        val after = Frame(Host.face("pair"))
        Host.offMain { analyzer.analyze(after) }
        assertEquals(3, reports.size)
        assertTrue(after.closed)
    }

    @Test fun threatCoversTheScreenWithTheWarningUntilItClears() {
        ShadowSettings.setCanDrawOverlays(true)
        val sink = Host.Sink()
        ProtectionController(app).attachEventSink(sink)
        val service = Robolectric.buildService(ShoulderGuardService::class.java).create().get()
        // onThreat is private, so it is called by reflection. Boolean::class.java is the primitive
        // boolean class, which matches its Kotlin Boolean parameter.
        val onThreat = ShoulderGuardService::class.java.getDeclaredMethod("onThreat", Boolean::class.java)
            .apply { isAccessible = true }
        val wm = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        // singleOrNull gives null when no window is attached and also when two are, so a duplicate
        // overlay fails the checks too.
        fun overlay(): View? { Host.idle(); return wm.views.singleOrNull() }

        onThreat.invoke(service, true)
        assertTrue("Someone else may be looking at your screen." in texts(overlay()!!))
        assertTrue(((overlay() as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) is ImageView)
        onThreat.invoke(service, false)
        assertNull(overlay())

        // A saved warning_text replaces the default sentence at the next threat, with the service
        // still running.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit().putString("flutter.warning_text", "Eyes off!").commit()
        onThreat.invoke(service, true)
        assertTrue("Eyes off!" in texts(overlay()!!))
        // There is one sink event per onThreat call, each a map whose "threat" entry is the flag
        // passed in.
        assertEquals(listOf(true, false, true), sink.events.map { (it as Map<*, *>)["threat"] })
        service.onDestroy()
    }
}
