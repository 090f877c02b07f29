/*
 * Hosts the Flutter UI and bridges it to the native layers. Calls on the protection method channel
 * are dispatched by name to ProtectionController, EvidenceStore, LayerAController or
 * ShoulderGuardService. The event channel hands its sink to the controller, so native events reach
 * Dart only while the UI listens. Unknown names get notImplemented, and exceptions thrown during
 * dispatch become a nazar_error reply. Resuming the activity clears the notice that BootReceiver
 * posts after a restart.
 */
package com.mitania.nazar

import com.mitania.nazar.data.EvidenceStore
import com.mitania.nazar.layer_a.LayerAController
import com.mitania.nazar.layer_a.ShoulderGuardService
import com.mitania.nazar.layer_b.NazarForegroundService
import com.mitania.nazar.layer_b.ProtectionController

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter arayüzünün girişi: yerel tarafı koruma kanalı (yöntem çağrıları) ve olay kanalı
 * üzerinden arayüze bağlar.
 */
class MainActivity : FlutterActivity() {

    /**
     * Built on first use from the application context, then shared by the method handler and the
     * event stream handler.
     */
    private val controller by lazy { ProtectionController(applicationContext) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, PROTECTION_CHANNEL).setMethodCallHandler { call, result -> onMethodCall(call, result) }
        EventChannel(messenger, EVENTS_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            // Listening attaches the sink and cancelling passes null to detach it. Events emitted
            // after onCancel therefore never reach the old sink.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) = controller.attachEventSink(events)
            override fun onCancel(arguments: Any?) = controller.attachEventSink(null)
        })
    }

    override fun onResume() {
        super.onResume()
        // Kullanıcı Nazar'ı açtı; yenileme bildirimi artık gereksiz.
        NazarForegroundService.cancelReopenNotice(this)
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "startLayerB" -> { controller.startLayerB(); result.success(null) }
                "stopLayerB" -> { controller.stopLayerB(); result.success(null) }
                "isLayerBEnabled" -> result.success(controller.isLayerBEnabled())
                "enrollOwnerFace" -> { controller.enrollOwnerFace(); result.success(null) }
                "enrollOwnerFromPaths" -> {
                    // A missing paths argument becomes an empty list instead of failing the call.
                    val paths = call.argument<List<String>>("paths") ?: emptyList()
                    // Yüz bulma ana iş parçacığında çalışamaz; sonuç ana iş parçacığında döner.
                    Thread {
                        // The reply is deferred. onMethodCall has already returned when this runs,
                        // and the count is posted back to the UI thread, where MethodChannel
                        // replies are sent.
                        val count = controller.enrollOwnerFromPaths(paths)
                        runOnUiThread { result.success(count) }
                    }.start()
                }
                "getIntruderSessions" -> result.success(controller.getIntruderSessions())
                "deleteSession" -> { controller.deleteSession(call.argument<String>("id")!!); result.success(null) }
                "evidencePath" -> result.success(controller.evidencePath())
                "evidenceDbPath" -> result.success(controller.evidenceDbPath())
                "decryptPhoto" -> result.success(EvidenceStore.get(this).decryptPhoto(call.argument<String>("ref")!!))
                "startLayerA" -> { LayerAController.setEnabled(this, true); ShoulderGuardService.start(this); result.success(null) }
                "stopLayerA" -> { LayerAController.setEnabled(this, false); ShoulderGuardService.stop(this); result.success(null) }
                "isLayerAEnabled" -> result.success(LayerAController.isEnabled(this))
                "canDrawOverlays" -> result.success(ShoulderGuardService.canDrawOverlays(this))
                else -> result.notImplemented()
            }
        } catch (e: Throwable) {
            // Any Throwable, errors included, is reported under code nazar_error with its message
            // as the text.
            result.error("nazar_error", e.message, null)
        }
    }

    companion object {
        /**
         * The Dart side must use these exact names. The Host test helper also looks up the
         * registered handlers under them.
         */
        const val PROTECTION_CHANNEL = "com.mitania.nazar/protection"
        const val EVENTS_CHANNEL = "com.mitania.nazar/events"
    }
}
