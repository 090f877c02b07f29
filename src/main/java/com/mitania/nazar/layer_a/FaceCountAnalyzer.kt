/*
 * Counts faces in each camera frame with ML Kit's fast detector and treats two or more faces as a
 * threat. Each frame is turned into a bitmap and closed at once, then detected synchronously on
 * the analyzer thread. onThreat fires only when the threat state changes. release sets a flag
 * checked before and after detection and closes the detector, so no state is reported afterwards.
 */
package com.mitania.nazar.layer_a

import android.content.Context
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

/**
 * Her kamera karesinde yüzleri sayar; iki veya daha fazla yüz tehdittir. [onThreat] yalnızca
 * durum son bildirilenden farklıysa, analiz iş parçacığında çağrılır.
 */
class FaceCountAnalyzer(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val onThreat: (Boolean) -> Unit,
) : ImageAnalysis.Analyzer {

    private val detector: FaceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .build()
    )
    @Volatile private var released = false
    /**
     * Null until the first frame is judged, so the first result is reported whether or not it is a
     * threat. Touched only on the analysis thread.
     */
    private var lastThreat: Boolean? = null

    override fun analyze(image: ImageProxy) {
        // Kare bitmap'e kopyalanınca hemen kapatılır; kapatılmazsa kamera yeni kare vermez.
        val input = try {
            InputImage.fromBitmap(image.toBitmap(), image.imageInfo.rotationDegrees)
        } catch (e: Throwable) {
            Log.w("Nazar", "Yuz sayimi: kare donusturulemedi: ${e.message}"); null
        } finally {
            // Runs in finally, so the frame is released even when conversion fails.
            image.close()
        }
        if (input == null || released) return
        // Analiz iş parçacığında çalışır; Tasks.await ana iş parçacığında kullanılamaz.
        val faces = try { Tasks.await(detector.process(input)) } catch (e: Throwable) {
            Log.w("Nazar", "Yuz sayimi basarisiz: ${e.message}"); return
        }
        val threat = faces.size >= 2
        // released is checked again because release may run on another thread while detection
        // waits. Example: last state false and two faces found gives true, which differs and is
        // reported. A following frame with three faces is still true, so nothing is sent.
        if (released || threat == lastThreat) return
        lastThreat = threat
        onThreat(threat)
    }

    /** Dedektörü kapatır; bundan sonra hiçbir durum bildirilmez. */
    fun release() {
        released = true
        runCatching { detector.close() }
    }
}
