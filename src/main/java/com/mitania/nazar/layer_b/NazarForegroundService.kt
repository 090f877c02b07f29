/*
 * Runs a foreground service that keeps the persistent protection notification from
 * NazarNotification on screen, listens for screen-on, screen-off and user-present broadcasts
 * through a ScreenReceiver, and schedules periodic usage logging through UsageLogger. The
 * companion object provides start and stop helpers, a volatile running flag and a separate alert
 * that asks the user to open the app again. If onCreate cannot enter the foreground, startFailed
 * makes later start commands return START_NOT_STICKY and the service stops itself. After
 * destruction, the service posts the protection notification again if ShoulderGuardService still
 * reports that it is running.
 */
package com.mitania.nazar.layer_b

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.mitania.nazar.layer_a.ShoulderGuardService

/**
 * B katmanı için foreground servis: kalıcı koruma bildirimini gösterir,
 * ekran olaylarını dinler ve periyodik kullanım kaydını planlar.
 */
class NazarForegroundService : Service() {

    /**
     * One instance is registered in onCreate and unregistered in onDestroy; unregistering works
     * only with the same object, so it must not be replaced.
     */
    private val screenReceiver = ScreenReceiver()
    /**
     * Set only when startForeground throws in onCreate; onStartCommand reads it so that a start
     * command after a failed create neither refreshes the notification nor asks to be restarted.
     */
    private var startFailed = false

    override fun onCreate() {
        super.onCreate()
        // Servis ön plana alınamazsa çalışıyormuş gibi davranmamalı:
        // alıcılar kaydedilmez, kullanıcıya yenileme bildirimi gösterilir
        // ve servis durdurulur.
        try {
            // This runs first because startForegroundService in start requires the service to
            // enter the foreground shortly after it is created.
            startForeground(
                NazarNotification.ID,
                NazarNotification.build(this),
            )
        } catch (e: Exception) {
            Log.e(
                "Nazar",
                "B servis: on plana alinamadi (${e.javaClass.simpleName}: ${e.message}) " +
                    "- yenileme bildirimi",
            )
            startFailed = true
            notifyNeedsReopen(this)
            stopSelf()
            // Returning here leaves running false and registers no receiver, so unregisterReceiver
            // in onDestroy throws and runCatching swallows the error.
            return
        }
        // Set only after startForeground succeeded, so running true means the service really is in
        // the foreground.
        running = true
        Log.i("Nazar", "B servis: basladi")

        try {
            val filter =
                IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_ON)
                    addAction(Intent.ACTION_SCREEN_OFF)
                    addAction(Intent.ACTION_USER_PRESENT)
                }
            // Screen on/off broadcasts reach receivers registered in code, so registration happens
            // here; a failure is only logged and the service keeps running without it.
            registerReceiver(screenReceiver, filter)
        } catch (e: Throwable) {
            Log.e("Nazar", "B servis: ekran alicisi kaydedilemedi: ${e.message}")
        }

        // Periyodik kullanım kaydı
        try {
            // A scheduling failure is logged only; the foreground notification stays in place.
            UsageLogger.schedulePeriodic(applicationContext)
        } catch (e: Throwable) {
            Log.e("Nazar", "B servis: UsageLogger planlanamadi: ${e.message}")
        }
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // Durdurma isteği: B katmanı tercihini kapat ve servisi durdur.
        if (intent?.action == ACTION_STOP) {
            // Wrapped so a failed preference write cannot prevent stopSelf; apply writes
            // asynchronously.
            runCatching {
                getSharedPreferences("nazar_state", Context.MODE_PRIVATE)
                    .edit().putBoolean("layerB_on", false).apply()
            }
            stopSelf()
            return START_NOT_STICKY
        }
        // After a failed onCreate the service is already stopping, and START_NOT_STICKY keeps the
        // system from recreating it.
        if (startFailed) {
            return START_NOT_STICKY
        }

        // Calling startForeground again with the same ID replaces the notification, so each start
        // command refreshes the status text from the current layer A and B settings.
        runCatching {
            startForeground(
                NazarNotification.ID,
                NazarNotification.build(this),
            )
        }.onFailure {
            Log.e("Nazar", "B servis: startForeground tazelenemedi: ${it.message}")
        }
        // A null intent means the system recreated the service after killing it, which
        // START_STICKY below allows.
        if (intent == null) {
            Log.w("Nazar", "B servis: sistem tarafindan yeniden baslatildi")
            // Sistem tarafından yeniden başlatmada yalnızca Android 11+ cihazlarda
            // yenileme bildirimi gösterilir.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                notifyNeedsReopen(this)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        // runCatching covers an onCreate that returned before registering, where
        // unregisterReceiver throws.
        runCatching { unregisterReceiver(screenReceiver) }
        super.onDestroy()
        // The application context is kept because the service context should not be used once the
        // service is destroyed.
        val appCtx = applicationContext
        // About 400 ms after the service stops, the shared notification ID 4210 is posted again,
        // but only while layer A's ShoulderGuardService is still running.
        Handler(Looper.getMainLooper()).postDelayed({
            if (ShoulderGuardService.isRunning()) {
                NazarNotification.refresh(appCtx)
            }
        }, 400)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val ALERT_CHANNEL_ID = "nazar_alert"
        private const val REOPEN_NOTIF_ID = 4213

        /** Korumayı durduran intent eylemi. */
        const val ACTION_STOP = "com.mitania.nazar.action.STOP_PROTECTION"

        /**
         * Volatile, so reads from other threads see the latest value; the private setter means
         * only this service changes it.
         */
        @Volatile
        var running = false
            private set

        fun start(context: Context) {
            val intent = Intent(context, NazarForegroundService::class.java)
            // NOT: startForegroundService, on-plana ~10 sn içinde alınmalı;
            // onCreate bunu en başta yapıyor.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            // stopService goes straight to onDestroy without the ACTION_STOP path, so the
            // layerB_on preference stays unchanged.
            context.stopService(Intent(context, NazarForegroundService::class.java))
        }

        /**
         * Korumanın yenilenmesi gerektiğini bildiren, dokunulduğunda Nazar'ı
         * açan uyarı bildirimini gösterir.
         *
         * [rebooted] false olduğunda (varsayılan) arka planda kameranın
         * kullanılamadığı anlatılır; true olduğunda metin telefonun yeniden
         * başladığını bildirir. Her iki durumda da aynı bildirim kimliği
         * (REOPEN_NOTIF_ID) kullanılır.
         */
        fun notifyNeedsReopen(
            context: Context,
            rebooted: Boolean = false,
        ) {
            // Every failure is caught and logged, so calls from onCreate and onStartCommand never
            // crash because of this alert.
            try {
                val nm =
                    context.getSystemService(NotificationManager::class.java)
                        ?: return
                // Creating a channel that already exists keeps its importance, so calling this on
                // every alert is harmless.
                nm.createNotificationChannel(
                    NotificationChannel(
                        ALERT_CHANNEL_ID,
                        tx("Nazar uyarıları", "Nazar alerts"),
                        NotificationManager.IMPORTANCE_DEFAULT,
                    ).apply {
                        description =
                            tx(
                                "Korumanın yenilenmesi gerektiğinde uyarır.",
                                "Alerts you when protection needs to be refreshed.",
                            )
                    },
                )
                val text =
                    if (rebooted) {
                        tx(
                            "Telefon yeniden başladı. Korumanın tam çalışması için Nazar'ı bir kez aç.",
                            "Your phone restarted. Open Nazar once so protection works fully.",
                        )
                    } else {
                        tx(
                            "Kamera arka planda kullanılamadı. Korumayı yenilemek için dokun.",
                            "The camera was unavailable in the background. Tap to refresh protection.",
                        )
                    }
                // If the package has no launcher activity, the alert is not shown at all.
                val launchIntent =
                    context.packageManager
                        .getLaunchIntentForPackage(context.packageName)
                        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ?: return
                // Request code 3 separates this PendingIntent from the one with request code 0 in
                // NazarNotification, even though both launch intents are equal.
                val pi =
                    PendingIntent.getActivity(
                        context,
                        3,
                        launchIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                val notification =
                    NotificationCompat
                        .Builder(context, ALERT_CHANNEL_ID)
                        .setContentTitle(tx("Nazar koruması yenilenmeli", "Nazar protection needs a refresh"))
                        .setContentText(text)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                        .setSmallIcon(android.R.drawable.ic_dialog_alert)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .build()
                // Posting under REOPEN_NOTIF_ID replaces any earlier alert, so repeated failures
                // show a single notice, and setAutoCancel removes it once it is tapped.
                nm.notify(REOPEN_NOTIF_ID, notification)
            } catch (e: Throwable) {
                Log.e("Nazar", "Yenileme bildirimi gosterilemedi: ${e.message}")
            }
        }

        /**
         * Silently does nothing if the NotificationManager is missing or the cancel call throws.
         */
        fun cancelReopenNotice(context: Context) {
            try {
                context.getSystemService(NotificationManager::class.java)?.cancel(REOPEN_NOTIF_ID)
            } catch (e: Throwable) {}
        }
    }
}
