/*
 * Drives the channels in the order a user would: enrol the owner from a picked photo, switch on
 * both layers, then feed another face's frame straight to ScreenReceiver.handleFrames. The
 * intruder session that results is then listed, its photo decrypted and the session deleted,
 * before both layers are switched off. The sessions list read mid-run links the decrypt and delete
 * calls to the stored session. Log lines go to standard output, so native messages appear between
 * the printed replies.
 */
package com.mitania.nazar

import com.mitania.nazar.layer_b.RamFrames
import com.mitania.nazar.layer_b.ScreenReceiver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The start: `mvn -B test -Pstart`. Launches MainActivity in Robolectric as Android does, then plays
 * the Flutter UI through its channels and prints each answer. No camera exists here: the frames of
 * a second face are handed to the intruder capture's frame handling as the camera would.
 */
@RunWith(RobolectricTestRunner::class)
class NazarStart {
    @Test fun start() {
        ShadowLog.stream = System.out
        val app = Host.boot()
        // The manifest's launch intent, so the activity starts the way the launcher starts it.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        fun call(method: String, arguments: Any? = null): Any? {
            val answer = Host.call(activity, method, arguments)
            // A byte-array reply, such as the decrypted photo, is printed as its length only.
            val shown = (answer.value as? ByteArray)?.let { "${it.size} bytes" } ?: answer.value
            println("> $method ${arguments ?: ""}\n< ${answer.kind}: $shown")
            // After each call, the services it started or stopped are run, so the layer switches
            // take effect on their services.
            Host.runServices(app)
            return answer.value
        }

        Host.events(activity).onListen(null, object : io.flutter.plugin.common.EventChannel.EventSink {
            override fun success(event: Any?) = println("< event: $event")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("< event error: $errorMessage")
            override fun endOfStream() {}
        })
        call("enrollOwnerFromPaths", mapOf("paths" to listOf(Host.photo(app, "owner"))))
        call("startLayerB")
        call("isLayerBEnabled")
        call("startLayerA")

        println("* someone else unlocks the phone; the camera's frames:")
        // handleFrames blocks on face matching, so it runs off the main thread. The frame is
        // expected not to match the enrolled owner, which stores a session and prints an intruder
        // event.
        Host.offMain { ScreenReceiver.handleFrames(app, RamFrames(mutableListOf(Host.jpeg("intruder")))) }
        Host.idle()

        @Suppress("UNCHECKED_CAST")
        val sessions = call("getIntruderSessions") as List<Map<String, Any?>>
        // The first entry is the newest session; its photoRef leads to the encrypted file.
        call("decryptPhoto", mapOf("ref" to sessions[0]["photoRef"]))
        call("deleteSession", mapOf("id" to sessions[0]["id"]))
        call("getIntruderSessions")
        call("stopLayerA")
        call("stopLayerB")
        call("isLayerBEnabled")
    }
}
