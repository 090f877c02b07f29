/*
 * Records which apps come to the foreground during the open intruder session. logNow reads
 * ACTIVITY_RESUMED usage events from just after the last logged one and adds one usage entry per
 * event. A main-thread tick calls it every 30 seconds while NazarForegroundService runs, and
 * ScreenReceiver calls it at screen-off. loggedSession and loggedUntil carry the read position
 * from one call to the next.
 */
package com.mitania.nazar.layer_b

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.mitania.nazar.data.EvidenceStore

/**
 * Açık izinsiz erişim oturumunda kullanılan uygulamaları kaydeder: oturum başından beri gelen her
 * ACTIVITY_RESUMED olayı için bir usage_log satırı; aynı olay iki kez yazılmaz.
 */
object UsageLogger {
    private const val PERIOD_MS = 30_000L

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var app: Context? = null
    /**
     * The session the cursor belongs to. A different active session resets the cursor to that
     * session's start.
     */
    private var loggedSession: String? = null
    /** Bu oturumda yazılan son olayın zamanı; sonraki sorgu ondan sonrasını okur. */
    private var loggedUntil = 0L

    private val tick = object : Runnable {
        override fun run() {
            // Servis durunca zincir kendini yeniden kurmaz.
            if (!NazarForegroundService.running) return
            // app stays null until schedulePeriodic has run, and then the tick logs nothing.
            app?.let { logNow(it) }
            main.postDelayed(this, PERIOD_MS)
        }
    }

    /** Tek bir tekrarlayan zincir başlatır; tekrar çağrılırsa eskisi kaldırılır. */
    fun schedulePeriodic(ctx: Context) {
        app = ctx.applicationContext
        main.removeCallbacks(tick); main.post(tick)
    }

    /** Açık oturum için henüz yazılmamış kullanım olaylarını yazar. */
    @Synchronized
    fun logNow(ctx: Context) {
        runCatching {
            val store = EvidenceStore.get(ctx)
            val id = store.activeSessionId() ?: return
            val start = store.sessionStart(id) ?: return
            if (id != loggedSession) {
                loggedSession = id
                // Set one below the start so that the query from loggedUntil + 1 begins exactly at
                // the session start. Example: start 1000 gives cursor 999, and the query runs from
                // 1000.
                loggedUntil = start - 1
            }
            val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val events = usm.queryEvents(loggedUntil + 1, System.currentTimeMillis())
            val ev = UsageEvents.Event()
            var n = 0
            while (events.hasNextEvent()) {
                events.getNextEvent(ev)
                if (ev.eventType != UsageEvents.Event.ACTIVITY_RESUMED) continue
                store.addUsageEntry(id, ev.packageName, ev.timeStamp)
                // Moves only on logged resume events; other event types leave the cursor where it
                // was.
                loggedUntil = ev.timeStamp
                n++
            }
            if (n > 0) Log.i("Nazar", "Kullanim: $n uygulama kaydedildi ($id)")
        }.onFailure {
            Log.e("Nazar", "Kullanim kaydi hatasi: ${it.message}")
        }
    }
}
