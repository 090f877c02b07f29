package com.mitania.nazar.layer_b

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

/**
 * Arka plan koruması için Flutter Olay Kanalı köprüsü.
 *
 * Koruma olaylarını (intruder, multiFace) ana iş parçacığı üzerinden
 * Flutter EventChannel sink'ine iletir.
 */
object ProtectionEvents {
    private var sink: EventChannel.EventSink? = null
    private val main = Handler(Looper.getMainLooper())

    fun setSink(s: EventChannel.EventSink?) { sink = s }

    fun emitIntruder(sessionId: String) {
        post(mapOf("type" to "intruder", "sessionId" to sessionId))
    }

    fun emitMultiFace(threat: Boolean) {
        post(mapOf("type" to "multiFace", "threat" to threat))
    }

    private fun post(m: Map<String, Any>) {
        // Without a sink the event is dropped, not queued.
        val s = sink ?: return
        // EventSink calls are made on the main thread, as Flutter requires.
        try { main.post { try { s.success(m) } catch (_: Throwable) {} } } catch (_: Throwable) {}
    }
}
