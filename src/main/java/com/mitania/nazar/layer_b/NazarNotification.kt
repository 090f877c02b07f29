/*
 * Builds the single persistent notification shown while protection runs, with text that depends on
 * whether layer A (LayerAController) and layer B (ProtectionController) are enabled. build first
 * makes sure the low-importance channel exists and deletes the older channel IDs, then creates a
 * notification that opens the app's launcher activity. refresh posts it again under the same ID so
 * that the text follows setting changes. The top-level tx chooses Turkish or English text by the
 * default locale and is also used by the foreground service.
 */
package com.mitania.nazar.layer_b

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.mitania.nazar.layer_a.LayerAController

import java.util.Locale

/**
 * Koruma çalışırken gösterilen kalıcı bildirimin merkezi tanımı.
 * Eski kanallar kanal oluşturulurken silinir.
 */
object NazarNotification {
    /**
     * NazarForegroundService uses the same ID for startForeground and refresh uses it to post, so
     * posting replaces the foreground notification instead of adding a second one.
     */
    const val ID = 4210
    private const val CHANNEL_ID = "nazar_koruma_v2"
    /**
     * Each ID is deleted every time ensureChannel runs, and any error is ignored.
     */
    private val OLD_CHANNELS =
        listOf(
            "nazar_protection",
            "nazar_shoulder",
            "nazar_koruma",
        )

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Once a channel exists, the system keeps its importance and lock-screen visibility, so
        // changes here take effect only under a new CHANNEL_ID.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                tx("Nazar koruması", "Nazar protection"),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description =
                    tx(
                        "Koruma çalışırken görünen kalıcı bildirim.",
                        "Persistent notification shown while protection is running.",
                    )
                setShowBadge(false)
                lockscreenVisibility = NotificationCompat.VISIBILITY_SECRET
            },
        )
        // Eski kanalları temizle.
        OLD_CHANNELS.forEach { legacyChannelId ->
            try {
                nm.deleteNotificationChannel(legacyChannelId)
            } catch (e: Throwable) {
            }
        }
    }

    fun build(ctx: Context): Notification {
        ensureChannel(ctx)
        // A katmanı tercihi okunamazsa kapalı sayılır.
        val aOn = runCatching { LayerAController.isEnabled(ctx) }.getOrDefault(false)
        // Not wrapped in runCatching, so an exception here reaches the caller of build.
        val bOn = ProtectionController.isLayerBEnabled(ctx)
        // For example, with aOn true and bOn false, the second branch is chosen and only the
        // shoulder-surfing text is shown.
        val status =
            when {
                aOn && bOn ->
                    tx(
                        "Omuz üstü koruma ve izinsiz erişim koruması açık.",
                        "Shoulder-surfing shield and intruder protection are on.",
                    )
                aOn ->
                    tx(
                        "Omuz üstü koruma açık: ekranına bakılırsa gizlenir.",
                        "Shoulder-surfing shield is on: your screen hides if someone looks.",
                    )
                bOn ->
                    tx(
                        "İzinsiz erişim koruması açık: kurcalayan kaydedilir.",
                        "Intruder protection is on: anyone tampering is recorded.",
                    )
                else -> tx("Koruma çalışıyor.", "Protection is running.")
            }
        // Falls back to an empty Intent when there is no launcher activity, so a content intent is
        // always set.
        val launchIntent =
            ctx.packageManager
                .getLaunchIntentForPackage(ctx.packageName)
                ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                ?: Intent()
        val pi =
            PendingIntent.getActivity(
                ctx,
                0,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // setOngoing stops the user from swiping it away, and setOnlyAlertOnce keeps refreshes
        // from making a sound again.
        return NotificationCompat
            .Builder(ctx, CHANNEL_ID)
            .setContentTitle(tx("Nazar koruması aktif", "Nazar protection active"))
            .setContentText(status)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            // Bildirim ertelenmeden hemen gösterilsin.
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(pi)
            .build()
    }

    /**
     * Errors, including those thrown by build, are swallowed, so callers such as the delayed post
     * in onDestroy cannot crash.
     */
    fun refresh(ctx: Context) {
        try {
            ctx
                .getSystemService(NotificationManager::class.java)
                ?.notify(ID, build(ctx))
        } catch (e: Throwable) {
        }
    }
}

/**
 * Compares only the language code of the default locale, which is read on each call; for example,
 * tr-TR chooses the Turkish string and any other language chooses English.
 */
fun tx(tr: String, en: String): String =
    if (Locale.getDefault().language.equals("tr", ignoreCase = true)) tr else en
