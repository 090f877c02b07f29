package com.mitania.nazar.layer_b

import android.content.Context
import android.content.SharedPreferences

import com.mitania.nazar.data.EvidenceStore

import io.flutter.plugin.common.EventChannel

import java.io.File

/**
 * Flutter köprü denetleyicisi: L-B aç/kapa, sahibi kaydetme, intruder
 * oturumlarını okuma/silme, kanıt yolları ve olay kanalı.
 */
class ProtectionController(private val ctx: Context) {

    private val store: EvidenceStore by lazy { EvidenceStore.get(ctx) }
    private val statePrefs: SharedPreferences by lazy { ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE) }

    /**
     * Service start/stop errors are swallowed and the flag is written anyway, so it records the
     * request, not whether the service is running.
     */
    fun startLayerB() { try { NazarForegroundService.start(ctx) } catch (_: Throwable) {}; statePrefs.edit().putBoolean(KEY_LAYER_B, true).apply() }
    fun stopLayerB() { try { NazarForegroundService.stop(ctx) } catch (_: Throwable) {}; statePrefs.edit().putBoolean(KEY_LAYER_B, false).apply() }
    fun isLayerBEnabled(): Boolean = try { statePrefs.getBoolean(KEY_LAYER_B, false) } catch (_: Throwable) { false }
    /** Köprü metodu; eylem yok. */
    fun enrollOwnerFace() {}

    /** Fotoğraflardan embedding çıkar (kaydet) — başarı = en az bir yüz bulundu.
     *  Döner: kaydedilen açı (embedding) sayısı; 0 → yüz bulunamadı veya hata. */
    fun enrollOwnerFromPaths(paths: List<String>): Int = try {
        // A new matcher per call means a fresh embedding cache; any exception reports 0.
        OwnerFaceMatcher(ctx).enrollFromPaths(paths)
    } catch (_: Throwable) { 0 }

    /**
     * Store failures show up as an empty list.
     */
    fun getIntruderSessions(): List<Map<String, Any?>> = try { store.sessionsForBridge() } catch (_: Throwable) { emptyList() }
    fun deleteSession(id: String) { try { store.deleteSession(id) } catch (_: Throwable) {} }
    fun evidencePath(): String = File(ctx.filesDir, "evidence").absolutePath
    fun evidenceDbPath(): String = ctx.getDatabasePath("nazar_evidence.db").absolutePath

    fun attachEventSink(sink: EventChannel.EventSink?) = ProtectionEvents.setSink(sink)

    companion object {
        /** L-B açık mı? — kalıcı bayrak. */
        fun isLayerBEnabled(ctx: Context): Boolean = try {
            ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LAYER_B, false)
        } catch (_: Throwable) { false }
        private const val STATE_PREFS = "nazar_state"
        private const val KEY_LAYER_B = "layerB_on"
    }
}
