/*
 * Tests the services' foreground side. The shared notification's text names whichever of layer A
 * (a flag in LayerAController) and layer B is on. startLayerB starts NazarForegroundService as a
 * foreground service under NazarNotification.ID. Each service's ACTION_STOP stops that service and
 * clears its layer's flag.
 */
package com.mitania.nazar.layer_b

import android.app.Application
import android.app.Notification
import android.content.Intent
import com.mitania.nazar.Host
import com.mitania.nazar.layer_a.LayerAController
import com.mitania.nazar.layer_a.ShoulderGuardService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProtectionServiceTest {
    private lateinit var app: Application

    @Before fun setUp() { app = Host.boot() }

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test fun notificationNamesTheLayersThatAreOn() {
        val controller = ProtectionController(app)
        fun status(a: Boolean, b: Boolean): String {
            LayerAController.setEnabled(app, a)
            // Robolectric only records the intent that startLayerB sends and creates no service.
            // The text therefore reflects what startLayerB and stopLayerB set, not a running
            // service.
            if (b) controller.startLayerB() else controller.stopLayerB()
            return text(NazarNotification.build(app))
        }
        assertEquals("Shoulder-surfing shield and intruder protection are on.", status(a = true, b = true))
        assertEquals("Shoulder-surfing shield is on: your screen hides if someone looks.", status(a = true, b = false))
        assertEquals("Intruder protection is on: anyone tampering is recorded.", status(a = false, b = true))
        assertEquals("Protection is running.", status(a = false, b = false))
    }

    @Test fun layerBStartsInTheForegroundAndStopsOnItsAction() {
        ProtectionController(app).startLayerB()
        // Robolectric keeps started intents instead of running them; this one is handed to the
        // service built next.
        val started = shadowOf(app).nextStartedService
        assertEquals(NazarForegroundService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(NazarForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(NazarForegroundService.running)
        assertTrue(ProtectionController.isLayerBEnabled(app))
        assertEquals(NazarNotification.ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Intruder protection is on: anyone tampering is recorded.", text(shadowOf(service).lastForegroundNotification))

        // The stop action makes the service stop itself and clears the layer B flag. running is
        // checked only after onDestroy, which Robolectric does not call by itself after stopSelf.
        service.onStartCommand(Intent(NazarForegroundService.ACTION_STOP), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(ProtectionController.isLayerBEnabled(app))
        service.onDestroy()
        assertFalse(NazarForegroundService.running)
    }

    @Test fun layerAStopActionClearsItsFlag() {
        LayerAController.setEnabled(app, true)
        val service = Robolectric.buildService(ShoulderGuardService::class.java).create().get()
        // Layer A's stop action works the same way and clears LayerAController's flag.
        service.onStartCommand(Intent(ShoulderGuardService.ACTION_STOP), 0, 1)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(LayerAController.isEnabled(app))
        service.onDestroy()
    }
}
