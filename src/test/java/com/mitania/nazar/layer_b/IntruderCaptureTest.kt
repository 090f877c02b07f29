/*
 * Tests layer B, intruder capture, on Robolectric. The owner is enrolled from photo paths through
 * ProtectionController. ScreenReceiver.handleFrames then checks the captured frames against the
 * owner. When none matches, or when test mode is on, it stores an intruder session in
 * EvidenceStore and sends an "intruder" event to the attached sink. NazarForegroundService reacts
 * to unlock and screen-off broadcasts: it runs the silent capture and closes the open session with
 * the apps that were used.
 */
package com.mitania.nazar.layer_b

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import com.mitania.nazar.Host
import com.mitania.nazar.data.EvidenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IntruderCaptureTest {
    private lateinit var app: Application
    private lateinit var store: EvidenceStore

    @Before fun setUp() {
        app = Host.boot()
        store = EvidenceStore.get(app)
    }

    private fun enrollOwner() = Host.offMain { ProtectionController(app).enrollOwnerFromPaths(listOf(Host.photo(app, "owner"))) }

    /**
     * The list is mutable because handleFrames empties it; the owner test finds it empty
     * afterwards.
     */
    private fun frames(vararg names: String) = RamFrames(names.map { Host.jpeg(it) }.toMutableList())

    @Test fun enrollsTheOwnerFromPhotosWithAFace() {
        val faceless = File(app.cacheDir, "badge.png").apply {
            writeBytes(app.assets.open("flutter_assets/assets/icon/nazar.png").readBytes())
        }.path
        // Of the three paths only the owner photo enrolls. The missing file and the image the test
        // expects to hold no face are skipped without an error, so the count is 1, and 0 once the
        // owner photo is dropped.
        val paths = listOf(Host.photo(app, "owner"), "/nonexistent/x.png", faceless)
        assertEquals(1, Host.offMain { ProtectionController(app).enrollOwnerFromPaths(paths) })
        assertEquals(0, Host.offMain { ProtectionController(app).enrollOwnerFromPaths(paths.drop(1)) })

        val matcher = OwnerFaceMatcher(app)
        assertTrue(Host.offMain { matcher.anyMatchesOwner(frames("owner")) })
        assertFalse(Host.offMain { matcher.anyMatchesOwner(frames("intruder")) })
    }

    @Test fun unlockFramesRecordAnIntruderButNotTheOwner() {
        assertEquals(1, enrollOwner())
        val sink = Host.Sink()
        ProtectionController(app).attachEventSink(sink)

        val ownerFrames = frames("owner")
        Host.offMain { ScreenReceiver.handleFrames(app, ownerFrames) }
        assertTrue(ownerFrames.isEmpty)
        // A frame that matches the owner leaves no session at all.
        assertEquals(emptyList<Any>(), store.sessionsForBridge())

        Host.offMain { ScreenReceiver.handleFrames(app, frames("intruder")) }
        Host.idle()
        val session = store.sessionsForBridge().single()
        // The event's sessionId equals the stored session's id, which ties the event to its
        // record.
        assertEquals(listOf(mapOf("type" to "intruder", "sessionId" to session["id"])), sink.events)
        // The photo is kept encrypted under photoRef; once decrypted, it decodes to a bitmap 160
        // pixels wide.
        val photo = store.decryptPhoto(session["photoRef"] as String)
        assertEquals(160, BitmapFactory.decodeByteArray(photo, 0, photo.size).width)

        // In test mode the owner counts as an intruder, so the user can try it.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit().putBoolean("flutter.test_mode", true).commit()
        Host.offMain { ScreenReceiver.handleFrames(app, frames("owner")) }
        assertEquals(2, store.sessionsForBridge().size)
    }

    @Test fun unlockWithoutACameraEndsTheCaptureCleanly() {
        assertEquals(1, enrollOwner())
        val service = Robolectric.buildService(NazarForegroundService::class.java).create().get()
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        Host.idle()
        val until = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for at most 10 s until SilentCameraCapture is no longer busy, letting
        // Host.idle() run between checks. With no camera, the capture must still finish.
        while (SilentCameraCapture.busy && System.currentTimeMillis() < until) { Thread.sleep(20); Host.idle() }
        assertFalse(SilentCameraCapture.busy)
        assertTrue(ShadowLog.getLogsForTag("Nazar").any { it.msg.startsWith("Sessiz cekim bitti") })
        Thread.sleep(200)
        // A capture that ended with no camera stores no session.
        assertEquals(emptyList<Any>(), store.sessionsForBridge())
        service.onDestroy()
    }

    @Test fun screenOffLogsTheAppsUsedOnceAndClosesTheSession() {
        val start = System.currentTimeMillis() - 60_000
        store.insertSession(com.mitania.nazar.data.IntruderSession("s", start, "p.enc"))
        // These events surround a session that began a minute ago. com.before resumed before the
        // session and is left out. com.bank resumed and paused inside it and is listed once.
        // com.mail is added after the logger's first run and is still listed at screen-off.
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        usage.addEvent("com.before", start - 1000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("com.bank", start + 1000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("com.bank", start + 1500, UsageEvents.Event.ACTIVITY_PAUSED)
        val service = Robolectric.buildService(NazarForegroundService::class.java).create().get()
        Host.idle()   // the logger's first run
        usage.addEvent("com.mail", start + 2000, UsageEvents.Event.ACTIVITY_RESUMED)

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        Host.idle()
        val session = store.sessionsForBridge().single()
        assertEquals(listOf("com.bank", "com.mail"), (session["usage"] as List<*>).map { (it as Map<*, *>)["package"] })
        // Screen-off closes the session at the present time, at least a minute after it began.
        assertTrue((session["endedAt"] as Long) >= start + 60_000)
        service.onDestroy()
    }
}
