// Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served). It finds faces
// by skin colour in the InputImage's bitmap: each connected region of skin-toned pixels at least
// an eighth of the image's shorter side across is one face, boxed by its bounds. Bitmap images
// only; the rotation is not applied and no landmarks are found. process returns a completed Task.
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class Face internal constructor(val boundingBox: Rect)

class FaceDetectorOptions private constructor() {
    class Builder {
        /**
         * The mode is ignored, as are the options in getClient, so every detector behaves the
         * same, unlike ML Kit, where fast and accurate modes differ.
         */
        fun setPerformanceMode(@Suppress("UNUSED_PARAMETER") performanceMode: Int) = this

        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }
}

object FaceDetection {
    @JvmStatic
    fun getClient(@Suppress("UNUSED_PARAMETER") options: FaceDetectorOptions) = FaceDetector()
}

class FaceDetector internal constructor() : Closeable {
    @Volatile private var closed = false

    fun process(image: InputImage): Task<List<Face>> = try {
        check(!closed) { "FaceDetector is closed" }
        Tasks.forResult(findFaces(requireNotNull(image.bitmapInternal) { "Only bitmap images are supported" }))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun close() {
        closed = true
    }

    private fun findFaces(bmp: Bitmap): List<Face> {
        val w = bmp.width
        val h = bmp.height
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        val seen = BooleanArray(px.size)
        val stack = IntArray(px.size)
        val minSide = minOf(w, h) / 8
        val faces = ArrayList<Face>()
        for (start in px.indices) {
            if (seen[start] || !isSkin(px[start])) continue
            seen[start] = true
            stack[0] = start
            var top = 1
            var count = 0
            val box = Rect(w, h, 0, 0)
            while (top > 0) {
                val i = stack[--top]
                val x = i % w
                val y = i / w
                count++
                box.union(x, y)
                for (n in intArrayOf(if (x > 0) i - 1 else -1, if (x < w - 1) i + 1 else -1,
                        if (y > 0) i - w else -1, if (y < h - 1) i + w else -1)) {
                    if (n >= 0 && !seen[n] && isSkin(px[n])) { seen[n] = true; stack[top++] = n }
                }
            }
            box.right++
            box.bottom++
            if (count >= minSide * minSide) faces.add(Face(box))
        }
        return faces
    }

    /** A common RGB skin rule (Kovac et al.). */
    private fun isSkin(c: Int): Boolean {
        val r = Color.red(c)
        val g = Color.green(c)
        val b = Color.blue(c)
        return r > 95 && g > 40 && b > 20 && maxOf(r, g, b) - minOf(r, g, b) > 15 &&
            r - g > 15 && r > b
    }
}
