/*
 * Robolectric tests of MainActivity's channels and the restart notice. Method calls reach the
 * controllers and start their services, and unknown names and failures come back as notImplemented
 * and error. The event sink gets intruder events only while listened. The reopen notice appears
 * after boot only when a layer is on, and opening the activity clears it. Each test starts from
 * Host.boot.
 */
package com.mitania.nazar

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Intent
import com.mitania.nazar.layer_a.LayerAController
import com.mitania.nazar.layer_a.ShoulderGuardService
import com.mitania.nazar.layer_b.NazarForegroundService
import com.mitania.nazar.layer_b.ProtectionController
import com.mitania.nazar.layer_b.ProtectionEvents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: Application

    @Before fun setUp() { app = Host.boot() }

    /**
     * All currently posted notifications, as recorded by Robolectric's notification manager
     * shadow.
     */
    private fun notices() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun protectionChannelReachesTheController() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("success", Host.call(activity, "startLayerB").kind)
        assertTrue(ProtectionController.isLayerBEnabled(app))
        // startLayerB must have queued a start of NazarForegroundService. nextStartedService
        // consumes that entry, so the later check sees the layer A service next.
        assertEquals(NazarForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(true, Host.call(activity, "isLayerBEnabled").value)
        assertEquals("success", Host.call(activity, "startLayerA").kind)
        assertTrue(LayerAController.isEnabled(app))
        assertEquals(ShoulderGuardService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // An unknown method name answers notImplemented, not error.
        assertEquals("notImplemented", Host.call(activity, "startWarpDrive").kind)
        // With no photo stored under this ref, decryptPhoto throws, and the activity replies with
        // an error.
        assertEquals("error", Host.call(activity, "decryptPhoto", mapOf("ref" to "missing.enc")).kind)
    }

    @Test fun eventChannelDeliversIntruderEventsWhileListened() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sink = Host.Sink()
        Host.events(activity).onListen(null, sink)
        ProtectionEvents.emitIntruder("s1")
        // Lets any work posted to the main looper run before the listener is cancelled.
        Host.idle()
        Host.events(activity).onCancel(null)
        ProtectionEvents.emitIntruder("s2")
        Host.idle()
        // Only s1 arrives, because s2 was emitted after onCancel detached the sink.
        assertEquals(listOf(mapOf("type" to "intruder", "sessionId" to "s1")), sink.events)
    }

    /** Delivers the boot broadcast to the receivers the manifest declares, as Android does. */
    private fun boot() = app.packageManager.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED), 0).forEach {
        (Class.forName(it.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver)
            .onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
    }

    @Test fun bootAsksToReopenOnlyWhenALayerIsOn() {
        boot()
        // With both layers off, no notice is posted.
        assertEquals(0, notices().size)

        LayerAController.setEnabled(app, true)
        boot()
        val text = notices().single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // The expected text is the restart wording, matching the rebooted flag BootReceiver
        // passes.
        assertEquals("Your phone restarted. Open Nazar once so protection works fully.", text)
    }

    @Test fun openingTheAppClearsTheReopenNotice() {
        // Posted without the rebooted flag. setup resumes the activity, and its onResume cancels
        // the notice.
        NazarForegroundService.notifyNeedsReopen(app)
        assertEquals(1, notices().size)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(0, notices().size)
    }
}
