/*
 * Reacts to unlock and screen-off broadcasts. On unlock, if an owner face is enrolled or test mode
 * is on, it starts a silent capture and passes the frames to handleFrames on a new thread.
 * handleFrames drops the frames when any of them matches the owner. Otherwise it stores the best
 * frame encrypted, opens an intruder session and emits an intruder event. On screen-off, usage is
 * logged once more and the active session is closed.
 */
package com.mitania.nazar.layer_b

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.mitania.nazar.data.EvidenceStore
import com.mitania.nazar.data.IntruderSession

import java.util.UUID

/**
 * Ekran olayları (NazarForegroundService çalışma anında kaydeder): kilit açılınca sessiz çekim
 * başlar ve kareler sahibe ait değilse izinsiz erişim oturumu açılır; ekran kapanınca kullanım bir
 * kez daha kaydedilir ve açık oturum kapatılır.
 */
class ScreenReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The application context is passed on, so the capture callback and worker threads hold no
        // reference to the receiver's own context.
        val app = context.applicationContext
        when (intent.action) {
            Intent.ACTION_USER_PRESENT -> onUnlocked(app)
            Intent.ACTION_SCREEN_OFF -> onScreenOff(app)
        }
    }

    private fun onUnlocked(ctx: Context) {
        // Test modunda sahip de izinsiz sayılır; kullanıcı özelliği böyle deneyebilir.
        val testMode = runCatching { EvidenceStore.get(ctx).settings().testMode }.getOrDefault(false)
        // A failure to read either value counts as false, so read errors lead to no capture.
        val enrolled = runCatching { OwnerFaceMatcher(ctx).isEnrolled() }.getOrDefault(false)
        if (!testMode && !enrolled) {
            Log.i("Nazar", "Kilit acildi: sahip yuzu kayitli degil, cekim yok")
            return
        }
        // capture calls back on the main thread. A new thread is needed because owner matching
        // blocks on Tasks.await.
        SilentCameraCapture.capture(ctx) { frames -> Thread { handleFrames(ctx, frames) }.start() }
    }

    private fun onScreenOff(ctx: Context) {
        UsageLogger.logNow(ctx)
        runCatching {
            val store = EvidenceStore.get(ctx)
            // This return leaves onScreenOff; with no active session there is nothing to close.
            val id = store.activeSessionId() ?: return
            store.closeSession(id, System.currentTimeMillis())
            Log.i("Nazar", "Ekran kapandi: oturum kapatildi $id")
        }.onFailure { Log.e("Nazar", "Oturum kapatilamadi: ${it.message}") }
    }

    companion object {
        /**
         * Sessiz çekimin karelerini işler; ana iş parçacığı dışında çağrılmalı (yüz eşleştirme
         * Tasks.await kullanır). Kareler her durumda silinir.
         */
        fun handleFrames(ctx: Context, frames: RamFrames) {
            try {
                if (frames.isEmpty) { Log.w("Nazar", "Sessiz cekim: kare yok, kayit yapilmadi"); return }
                val store = EvidenceStore.get(ctx)
                // Test mode skips matching, so every unlock, the owner's included, is recorded.
                if (!store.settings().testMode && OwnerFaceMatcher(ctx).anyMatchesOwner(frames)) {
                    Log.i("Nazar", "Kilidi sahip acti, kayit yok")
                    return
                }
                // Only one frame is kept as evidence; RamFrames.best decides which one.
                val ref = store.saveEncryptedPhoto(frames.best())
                val id = UUID.randomUUID().toString()
                store.insertSession(IntruderSession(id, System.currentTimeMillis(), ref))
                Log.i("Nazar", "Izinsiz erisim kaydedildi: $id")
                // Emitted after the session row exists, so a listener can already list it.
                ProtectionEvents.emitIntruder(id)
            } catch (e: Throwable) {
                Log.e("Nazar", "Kareler islenemedi: ${e.message}")
            } finally {
                // Runs on every exit, including the early returns and exceptions, so no frame
                // outlives this call.
                frames.wipe()
            }
        }
    }
}
