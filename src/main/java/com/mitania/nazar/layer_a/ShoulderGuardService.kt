/*
 * Runs a foreground service that watches the front camera for more than one face while a protected
 * app is in front, and covers the screen with a full-screen warning window when it sees one. A
 * one-second main-thread poll (fgTick) decides whether the camera should be bound, using the
 * keyguard state, GuardScope settings and the last app resumed according to usage events. Screen
 * broadcasts stop and restart that poll. Binding goes through CameraX with a hand-driven lifecycle
 * owner and feeds frames on one background thread to FaceCountAnalyzer, whose callback posts
 * overlay changes back to the main thread.
 */
package com.mitania.nazar.layer_a

import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.mitania.nazar.layer_b.NazarForegroundService
import com.mitania.nazar.layer_b.NazarNotification
import com.mitania.nazar.layer_b.ProtectionEvents
import com.mitania.nazar.layer_b.SilentCameraCapture
import com.mitania.nazar.layer_b.tx
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Katman A — omuz korucusu (ön kamera ile yüz sayımı).
 *
 * Kamerayı yalnızca ekran açık, kilit kalkmış ve korunan bir uygulama önde iken bağlar;
 * birden fazla yüz görülünce ekranı bir uyarı katmanıyla örter.
 */
class ShoulderGuardService : Service() {

    /**
     * Main-thread handler that carries the polling loop and every overlay change; the analyzer
     * callback reaches the UI only through it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread means frames are analyzed one at a time, off the main thread; it is shut
     * down in onDestroy.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Resumed in onCreate and destroyed in onDestroy, so the CameraX binding follows the service's
     * own life.
     */
    private val owner = ManualLifecycleOwner()

    private var provider: ProcessCameraProvider? = null
    private var analyzer: FaceCountAnalyzer? = null
    /**
     * Set to true only after bindToLifecycle succeeds and cleared by releaseCamera; it keeps the
     * poll and the provider listener from binding twice.
     */
    private var cameraBound = false

    private var wm: WindowManager? = null
    private var overlay: View? = null

    /**
     * Package of the most recent ACTIVITY_RESUMED event seen; stays null until one is read.
     */
    private var fgPkg: String? = null
    /**
     * Wall-clock time of the last usage query; 0 means never queried, which widens the first query
     * to ten minutes.
     */
    private var fgQueryAt = 0L
    private val fgTick = object : Runnable {
        override fun run() {
            // Returns without rescheduling, so the loop stops while the screen is off until a
            // screen broadcast or onStartCommand restarts it.
            if (!isScreenInteractive()) return
            val watch = shouldWatch(true)
            when {
                watch && !cameraBound -> bindCamera()
                !watch && cameraBound -> {
                    Log.i(TAG, "ShoulderGuard: korunmayan uygulama ($fgPkg) -> kamera kapatildi")
                    releaseCamera()
                }
            }
            // Rescheduling at the end keeps exactly one self-sustaining one-second loop, as long
            // as it is started only through startFgPoll.
            main.postDelayed(this, FG_POLL_MS)
        }
    }

    /** Ekran kapanınca kamerayı bırakır; ekran açılınca veya kilit kalkınca ön plan takibini yeniden başlatır. */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            when (i.action) {
                // Stopping the poll first means no tick can rebind the camera between this release
                // and the next screen-on.
                Intent.ACTION_SCREEN_OFF -> {
                    stopFgPoll()
                    releaseCamera()
                }
                // Both broadcasts may arrive in turn; startFgPoll drops any pending tick, so they
                // do not start two loops.
                Intent.ACTION_SCREEN_ON,
                Intent.ACTION_USER_PRESENT -> startFgPoll()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        try {
            // Foreground status must succeed before anything else; on failure the service stops
            // before publishing instance or registering the receiver.
            startForeground(NazarNotification.ID, NazarNotification.build(this))
        } catch (e: Exception) {
            Log.e(TAG, "ShoulderGuard: on plana alinamadi: ${e.message}")
            // onDestroy still runs after stopSelf; its receiver unregistration fails quietly, and
            // instance is left untouched because it was never set.
            stopSelf(); return
        }
        // Published only after startForeground succeeds; isRunning and requestRebind read it from
        // the companion.
        instance = this
        wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The owner must be resumed before any bindToLifecycle call, or CameraX will not start the
        // camera.
        owner.resume()

        runCatching {
            val f = android.content.IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            // If registration fails, polling still runs, but screen-off no longer releases the
            // camera early.
            registerReceiver(screenReceiver, f)
        }

        // Ön plan uygulama takibini başlat.
        startFgPoll()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Clearing the enabled flag as well as stopping keeps a later start from turning
        // protection back on by itself.
        if (intent?.action == ACTION_STOP) {
            // Durdurma isteği: etkin bayrağını da temizle ki koruma kapalı kalsın.
            LayerAController.setEnabled(this, false)
            stopSelf()
            return START_NOT_STICKY
        }
        // Only an instance that finished onCreate refreshes its notification and restarts polling;
        // a repeated start command lands here.
        if (instance === this) {
            runCatching { startForeground(NazarNotification.ID, NazarNotification.build(this)) }
            // Kamera bağlı değilse ön plan takibini yeniden başlat.
            if (!cameraBound) startFgPoll()
        }
        // Sticky, so the system recreates the service after killing it.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cleared first, so requestRebind stops posting work to a dying service.
        if (instance === this) instance = null
        runCatching { unregisterReceiver(screenReceiver) }
        stopFgPoll()
        releaseCamera()
        // The camera is released before the analysis executor is shut down.
        executor.shutdown()
        // Called directly because the hide posted by releaseCamera would run after the window
        // manager is no longer in use here.
        hideOverlay()
        owner.destroy()
        super.onDestroy()
        // Ana koruma hizmeti çalışıyorsa bildirimi kısa bir gecikmeyle yenile.
        val ctx = applicationContext
        // Uses the application context because this service is gone once the 400 ms delay ends.
        Handler(Looper.getMainLooper()).postDelayed({
            if (NazarForegroundService.running) NazarNotification.refresh(ctx)
        }, 400L)
    }

    // ---- ön plan uygulama takibi -----------------------------------------------------------

    private fun startFgPoll() {
        // Remove-then-post keeps at most one tick pending; the first tick runs on the next pass of
        // the main loop.
        main.removeCallbacks(fgTick); main.post(fgTick)
    }
    private fun stopFgPoll() = main.removeCallbacks(fgTick)

    /** Kamera tutulmalı mı: kilit ekranında hayır; tüm uygulamalar kapsamdaysa veya kullanım
        erişimi yoksa evet; aksi halde yalnızca öndeki uygulama korunuyorsa. */
    private fun shouldWatch(refresh: Boolean): Boolean {
        // Kilit ekranında kamera açılmaz.
        val locked = runCatching {
            (getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager).isKeyguardLocked
        }.getOrDefault(false)
        // A failed keyguard read counts as unlocked.
        if (locked) return false
        if (GuardScope.modeAll(this)) return true          // tüm uygulamalar kapsamda
        // Without usage access the front app cannot be known, so the camera is kept for every app.
        if (!GuardScope.hasUsageAccess(this)) return true  // izin yoksa da koru
        // fgTick passes true to query fresh usage events; bindCamera passes false and reuses the
        // stored fgPkg.
        if (refresh) runCatching { refreshForeground() }
        // Before any resumed event has been seen, nothing is watched.
        val pkg = fgPkg ?: return false
        return GuardScope.isProtected(this, pkg)
    }

    /** Son sorgudan bu yana gelen ACTIVITY_RESUMED olaylarından öndeki uygulamayı günceller. */
    private fun refreshForeground() {
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        // The first call looks back ten minutes. Later calls start 2 s before the previous query,
        // so with fgQueryAt = 100000 the window is 98000..now. The overlap re-reads boundary
        // events, which is harmless because only the last resume counts.
        val from = if (fgQueryAt == 0L) now - 10 * 60 * 1000L else (fgQueryAt - 2000L)
        val events = usm.queryEvents(from, now)
        // One Event object is reused and filled by each getNextEvent call.
        val ev = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(ev)
            // Events come in time order, so the last resumed package in the window wins; a window
            // with no resume leaves fgPkg unchanged.
            if (ev.eventType == UsageEvents.Event.ACTIVITY_RESUMED) fgPkg = ev.packageName
        }
        fgQueryAt = now
    }

    // ---- kamera bağlama -------------------------------------------------------------------

    /** Ön kamerayı yüz sayma analizine bağlar; hata olursa analizör bırakılır ve bayrak sıfırlanır. */
    private fun bindCamera() {
        // Re-checks the scope with the fgPkg the tick just refreshed.
        if (cameraBound || !shouldWatch(false)) return
        // Sessiz çekim (katman B) kamerayı kullanıyorsa bağlanmayı ertele.
        if (SilentCameraCapture.busy) {
            Log.i(TAG, "ShoulderGuard: kamera B'de, baglanma ertelendi"); return
        }
        val ctx: Context = this
        val providerFuture: ListenableFuture<ProcessCameraProvider> = ProcessCameraProvider.getInstance(ctx)
        // The listener runs on the main executor after the provider is ready, so the busy and
        // bound state are checked again when it fires.
        providerFuture.addListener({
            if (cameraBound || SilentCameraCapture.busy) return@addListener
            val p = try { providerFuture.get() } catch (e: Exception) {
                Log.e(TAG, "ShoulderGuard: provider alinamadi: ${e.message}"); return@addListener
            }
            provider = p
            // A fresh analyzer per bind; its threat callback arrives from the analysis executor.
            val fa = FaceCountAnalyzer(this) { threat -> onThreat(threat) }
            analyzer = fa
            // Keep-only-latest drops queued frames while the analyzer is busy, so analysis never
            // falls behind.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .also { applyLowFps(it) }
                .build()
            analysis.setAnalyzer(executor, fa)
            try {
                // Unbinds every use case on the process-wide provider before binding the single
                // front-camera analysis.
                p.unbindAll()
                p.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, analysis)
                cameraBound = true
                Log.i(TAG, "ShoulderGuard: kamera BAGLANDI (analiz basladi)")
            } catch (e: Exception) {
                // Rolls back a failed bind so the next tick can retry from a clean state.
                cameraBound = false; fa.release(); analyzer = null
                Log.e(TAG, "ShoulderGuard: kamera baglanamadi: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(ctx))
    }

    /** Ön kameranın, üst sınırı en az 8 fps olan en düşük kare hızı aralığını seçer. */
    @androidx.annotation.OptIn(androidx.camera.camera2.interop.ExperimentalCamera2Interop::class)
    private fun applyLowFps(builder: ImageAnalysis.Builder) {
        runCatching {
            val cm = getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
            // With no front-facing camera, the builder keeps CameraX's default frame rate.
            val front = cm.cameraIdList.firstOrNull { id ->
                cm.getCameraCharacteristics(id)
                    .get(android.hardware.camera2.CameraCharacteristics.LENS_FACING) ==
                    android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
            } ?: return
            val ranges = cm.getCameraCharacteristics(front)
                .get(android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                ?: return
            // Keeps ranges whose upper bound is at least 8, then takes the smallest upper bound
            // with ties broken by the lower bound. For [7,30], [8,8], [15,15] and [24,30], this
            // picks [8,8].
            val best = ranges.filter { it.upper >= 8 }
                .minWithOrNull(compareBy({ it.upper }, { it.lower }))
                ?: return
            // Sets the chosen range as the auto-exposure target fps on every capture request of
            // this analysis.
            androidx.camera.camera2.interop.Camera2Interop.Extender(builder)
                .setCaptureRequestOption(
                    android.hardware.camera2.CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    best,
                )
            Log.i(TAG, "ShoulderGuard: kamera kare hizi $best")
        }.onFailure {
            Log.w(TAG, "ShoulderGuard: dusuk fps ayarlanamadi: ${it.message}")
        }
    }

    private fun releaseCamera() {
        // Cleared first so a later tick sees the camera as unbound and may bind again.
        cameraBound = false
        runCatching { provider?.unbindAll() }
        analyzer?.release(); analyzer = null
        // The overlay is removed in a later main-thread task, not immediately.
        main.post { hideOverlay() }
    }

    // ---- dispatch (tespit iş parçacığı -> ana) ----------------------------------------------

    private fun isScreenInteractive(): Boolean = runCatching {
        (getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
    }.getOrDefault(true)

    /**
     * Called from the analysis thread; the event is emitted there, and only the window change
     * moves to the main thread.
     */
    private fun onThreat(threat: Boolean) {
        // Çok-yüz durumunu olay akışına bildir.
        ProtectionEvents.emitMultiFace(threat)
        main.post { if (threat) showOverlay() else hideOverlay() }
    }

    // ---- çok-yüz ekranı --------------------------------------------------------------------

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun showOverlay() {
        // Repeated threat reports keep the one existing window instead of stacking new ones.
        if (overlay != null) return
        val wm = this.wm ?: return
        // Without overlay permission, the threat is shown nowhere except through the emitted
        // event.
        if (!canDrawOverlays(this)) return

        val ctx: Context = this
        val root = FrameLayout(ctx).apply { setBackgroundColor(Color.parseColor("#FF0A0F2C")) }
        val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }

        // Dairesel rozet: özel uyarı görseli, yoksa uygulama simgesi.
        badgeBitmap()?.let { bmp ->
            column.addView(ImageView(ctx).apply {
                setImageBitmap(bmp); scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = LinearLayout.LayoutParams(dp(150), dp(150))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(Color.parseColor("#16233A"))
                    setStroke(dp(2), Color.parseColor("#8EC5F7"))
                }
                // Clipping to the oval outline crops the square bitmap into a circle that fills
                // the round background.
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(v: View, o: Outline) = o.setOval(0, 0, v.width, v.height)
                }
            })
        }

        column.addView(TextView(ctx).apply {
            text = "NAZAR"; setTextColor(Color.parseColor("#8EC5F7")); textSize = 13f
            letterSpacing = 0.35f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setPadding(0, dp(20), 0, 0)
        })

        column.addView(TextView(ctx).apply {
            text = warningText(); setTextColor(Color.WHITE); textSize = 20f
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setLineSpacing(0f, 1.3f); setPadding(dp(40), dp(12), dp(40), 0)
        })

        column.addView(TextView(ctx).apply {
            text = tx("Bakış uzaklaşınca ekranın anında geri gelir.", "Your screen comes back as soon as they look away.")
            setTextColor(Color.parseColor("#8A93AD")); textSize = 13f; gravity = Gravity.CENTER
            setPadding(dp(40), dp(16), dp(40), 0)
        })

        root.addView(column, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // A full-screen application overlay. FLAG_NOT_FOCUSABLE keeps key focus with the app
        // underneath, while the layout flags let it extend over the system bars.
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            FLAGS, PixelFormat.TRANSLUCENT)
        // overlay is set only if addView succeeds, so a failed add is retried on the next threat
        // report.
        runCatching { wm.addView(root, lp); overlay = root }
    }

    private fun hideOverlay() {
        val v = overlay ?: return
        // A failed removal is ignored and overlay is still cleared, so the next threat builds a
        // new window.
        runCatching { wm?.removeView(v) }
        overlay = null
    }

    // ---- özelleştirme okumaları -----------------------------------------------------------

    private fun warningText(): String {
        // Reads the Flutter shared_preferences store, which saves keys with the "flutter." prefix.
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Okuma başarısız olursa veya metin boşsa varsayılan metne düş.
        val stored = runCatching { prefs.getString("flutter.warning_text", null) }.getOrNull()
        return if (stored.isNullOrBlank()) tx(
            "Ekranına başka biri bakıyor olabilir.",
            "Someone else may be looking at your screen.",
        ) else stored
    }

    private fun badgeBitmap(): Bitmap? {
        // Flutter'ın belge dizini uygulama veri dizini altındaki app_flutter klasörüdür.
        val file = runCatching { File(filesDir.parentFile, "app_flutter/warning_image.jpg") }.getOrNull()
        if (file != null && file.exists()) {
            runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()?.let { return it }
        }
        return runCatching {
            assets.open("flutter_assets/assets/icon/nazar.png").use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }

    /** CameraX için elle yönetilen LifecycleOwner. */
    internal class ManualLifecycleOwner : LifecycleOwner {
        /**
         * The registry starts INITIALIZED; CameraX does not open the camera until resume is
         * called.
         */
        private val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry
        /**
         * Setting RESUMED directly makes the registry pass through the in-between states and send
         * each event to observers.
         */
        fun resume() { registry.currentState = Lifecycle.State.RESUMED }
        fun destroy() { registry.currentState = Lifecycle.State.DESTROYED }
    }

    companion object {
        private const val TAG = "Nazar"
        const val ACTION_STOP = "com.mitania.nazar.action.STOP_SHOULDER"
        private const val FG_POLL_MS = 1000L

        private const val FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS

        /**
         * Volatile because it is read from any thread that calls isRunning or requestRebind.
         */
        @Volatile private var instance: ShoulderGuardService? = null
        fun isRunning(): Boolean = instance != null

        /** Çalışan hizmette kamerayı bırakır ve ekran açıksa ön plan takibini yeniden başlatır. */
        fun requestRebind() {
            val svc = instance ?: return
            // Posted because camera and poll state are changed only on the main thread.
            svc.main.post {
                svc.releaseCamera()
                // Ekran kapalıyken takibi başlatma.
                if (svc.isScreenInteractive()) svc.startFgPoll()
            }
        }

        fun canDrawOverlays(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

        fun start(context: Context) {
            // A foreground-service start obliges onCreate to call startForeground in time, which
            // it does first.
            context.startForegroundService(Intent(context, ShoulderGuardService::class.java))
        }
        fun stop(context: Context) {
            // Stops the service without touching the enabled flag, unlike ACTION_STOP.
            context.stopService(Intent(context, ShoulderGuardService::class.java))
        }
    }
}
