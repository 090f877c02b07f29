/*
 * Takes up to three front-camera frames with no preview and keeps them in memory as upright JPEG
 * bytes. busy marks a running capture, so the shoulder guard releases the camera and stays
 * unbound. finish is the single exit, reached by the third frame, the 3-second timeout or a bind
 * error. It unbinds the analysis, stops the camera and executor, clears busy, asks layer A to
 * rebind and delivers the frames once. Only one capture runs at a time.
 */
package com.mitania.nazar.layer_b

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat

import com.mitania.nazar.layer_a.ShoulderGuardService

import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.concurrent.Executors

/**
 * Katman B — sessiz çekim: ön kameradan önizlemesiz ve sessiz birkaç kare alır, JPEG olarak
 * bellekte tutar. Kamera A katmanından ödünç alınır: çekim süresince [busy] açıktır ve A
 * bağlanmaz; bitince A yeniden bağlanabilir.
 */
object SilentCameraCapture {
    private const val FRAME_COUNT = 3
    private const val TIMEOUT_MS = 3000L
    private const val JPEG_QUALITY = 90

    /** Diğer iş parçacıklarından okunur (ShoulderGuardService). */
    @Volatile
    var busy = false
        private set

    /**
     * Ana iş parçacığından çağrılır. Yeterli kare, zaman aşımı veya hata ile biter; [onFrames]
     * ana iş parçacığında, alınan karelerle (boş olabilir) bir kez çağrılır.
     */
    fun capture(context: Context, onFrames: (RamFrames) -> Unit) {
        // A call made while busy is dropped, and its callback is never run.
        if (busy) { Log.i("Nazar", "Sessiz cekim: zaten suruyor"); return }
        busy = true
        // A katmanı kamerayı bıraksın; busy açıkken yeniden bağlanmaz.
        ShoulderGuardService.requestRebind()

        val main = Handler(Looper.getMainLooper())
        val frames = Collections.synchronizedList(ArrayList<ByteArray>())
        val executor = Executors.newSingleThreadExecutor()
        // A private lifecycle owner, resumed at once. Binding to it starts the camera, and
        // destroying it in finish stops it.
        val owner = ShoulderGuardService.ManualLifecycleOwner().apply { resume() }
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        var provider: ProcessCameraProvider? = null
        // finished and timeout are used only on the main thread: the timeout, the posted finish
        // and the provider listener all run there. No lock is needed.
        var finished = false
        // Declared lateinit because finish refers to timeout while timeout refers to finish.
        lateinit var timeout: Runnable

        fun finish(reason: String) {
            if (finished) return
            finished = true
            main.removeCallbacks(timeout)
            // Yalnızca kendi kullanım durumunu çözer; A'nınkine dokunmaz.
            runCatching { analysis.clearAnalyzer(); provider?.unbind(analysis) }
            owner.destroy()
            executor.shutdown()
            busy = false
            ShoulderGuardService.requestRebind()
            // The list is copied under its own lock, so a late analyzer write cannot change what
            // is delivered.
            val taken = RamFrames(synchronized(frames) { ArrayList(frames) })
            Log.i("Nazar", "Sessiz cekim bitti ($reason): ${taken.all().size} kare")
            onFrames(taken)
        }

        timeout = Runnable { finish("zaman asimi") }
        main.postDelayed(timeout, TIMEOUT_MS)
        analysis.setAnalyzer(executor) { image ->
            val jpeg = runCatching { toJpeg(image) }.getOrNull()
            image.close()
            // Frames past three, or ones that fail to encode, are dropped. The single-thread
            // executor serialises the size check and the add, so finish is posted only once.
            if (jpeg != null && frames.size < FRAME_COUNT) {
                frames.add(jpeg)
                if (frames.size == FRAME_COUNT) main.post { finish("yeterli kare") }
            }
        }

        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            try {
                val p = future.get()
                provider = p
                // If finish already ran, for example on timeout, binding is skipped.
                if (!finished) p.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, analysis)
            } catch (e: Exception) {
                Log.e("Nazar", "Sessiz cekim: kamera baglanamadi: ${e.message}")
                finish("hata")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /** Kareyi doğru yöne çevirip JPEG baytlarına kodlar. */
    private fun toJpeg(image: ImageProxy): ByteArray {
        var bmp = image.toBitmap()
        val rotation = image.imageInfo.rotationDegrees
        if (rotation != 0) {
            val m = Matrix().apply { postRotate(rotation.toFloat()) }
            // Rotating by rotationDegrees makes the image upright. For example, a 640x480 frame
            // with rotation 90 becomes 480x640.
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
            .toByteArray()
    }
}
