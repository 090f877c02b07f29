/*
 * Plays the parts of Android and the Flutter UI for the Robolectric tests and the start run. boot
 * prepares the application and clears the EvidenceStore singleton. runServices drives the services
 * the app started or stopped. call and events reach the handlers MainActivity registered, and
 * Answer and Sink record their replies. face, jpeg and photo load test-resource faces as a bitmap,
 * as camera-style JPEG bytes, or as a picked file path.
 */
package com.mitania.nazar

import android.app.Application
import android.app.Service
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import com.mitania.nazar.data.EvidenceStore
import com.google.mlkit.common.sdkinternal.MlKitContext
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.AndroidKeyStoreStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The host's part for the tests and the start example: what Android and the Flutter UI do. */
object Host {
    /**
     * Live service controllers keyed by class name, so a repeated start reaches the same instance.
     * Cleared at every boot.
     */
    private val services = HashMap<String, ServiceController<Service>>()

    /** Installs the keystore stand-in and initialises ML Kit, as a device does at start-up. */
    fun boot(): Application {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        MlKitContext.initializeIfNeeded(app)
        // Robolectric keeps static state from test to test, but not the files: drop the old store.
        EvidenceStore::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        services.clear()
        return app
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts and stops the services the app asked for, as Android does. */
    @Suppress("UNCHECKED_CAST")
    fun runServices(app: Application) {
        val shadow = shadowOf(app)
        // Drains the queued start intents. getOrPut creates each service once, and later starts
        // only call onStartCommand.
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }.startCommand(0, 1)
        }
        // Stop requests destroy and forget the matching controller. Stops for services never run
        // here are ignored.
        generateSequence { shadow.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
        idle()
    }

    /** Runs [block] off the main thread (face detection refuses it) and waits for it. */
    fun <T> offMain(block: () -> T): T {
        var out: Result<T>? = null
        // join waits for the thread, so out is set before it is read. Exceptions are captured and
        // rethrown on the caller's thread by getOrThrow.
        Thread { out = runCatching(block) }.apply { start(); join() }
        return out!!.getOrThrow()
    }

    fun face(name: String): Bitmap =
        Host::class.java.getResourceAsStream("/faces/$name.png")!!.use { BitmapFactory.decodeStream(it) }

    /** A camera frame as SilentCameraCapture keeps it: JPEG bytes. */
    fun jpeg(name: String): ByteArray =
        ByteArrayOutputStream().also { face(name).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    /** A photo file the user picked, as the Flutter UI hands its path on. */
    fun photo(app: Application, name: String): String = File(app.cacheDir, "$name.png").apply {
        writeBytes(Host::class.java.getResourceAsStream("/faces/$name.png")!!.readBytes())
    }.absolutePath

    class Answer : MethodChannel.Result {
        /**
         * kind is volatile and written after value. A thread that sees kind non-null therefore
         * also sees value.
         */
        @Volatile var kind: String? = null
        var value: Any? = null
        override fun success(result: Any?) { value = result; kind = "success" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = errorMessage; kind = "error" }
        override fun notImplemented() { kind = "notImplemented" }
    }

    /** Calls a method on the protection channel as the Flutter UI does and waits for the answer. */
    fun call(activity: MainActivity, method: String, arguments: Any? = null): Answer {
        val handler = activity.flutterEngine!!.dartExecutor.binaryMessenger
            .handlers[MainActivity.PROTECTION_CHANNEL] as MethodChannel.MethodCallHandler
        val answer = Answer()
        handler.onMethodCall(MethodCall(method, arguments), answer)
        val until = System.currentTimeMillis() + 10_000
        // Polls every 5 ms for up to 10 seconds, idling the main looper each time so that replies
        // posted with runOnUiThread can run. On timeout, kind stays null.
        while (answer.kind == null && System.currentTimeMillis() < until) { Thread.sleep(5); idle() }
        return answer
    }

    fun events(activity: MainActivity) = activity.flutterEngine!!.dartExecutor.binaryMessenger
        .handlers[MainActivity.EVENTS_CHANNEL] as EventChannel.StreamHandler

    class Sink : EventChannel.EventSink {
        /**
         * A CopyOnWriteArrayList, because events may be added from other threads while the test
         * reads the list.
         */
        val events = CopyOnWriteArrayList<Any?>()
        override fun success(event: Any?) { events.add(event) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun endOfStream() {}
    }
}
