/*
 * Turns a face crop into a 256-value vector and compares two such vectors. The crop is averaged
 * into a 16 by 16 grey grid, centred on its mean and scaled to unit length. cosineDistance then
 * measures how far two vectors point apart. encode and decode turn a vector into a comma-separated
 * string and back for storage.
 */
package com.mitania.nazar.layer_b

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.sqrt

/**
 * Yüz kırpmasından embedding üretir. Bir yüz tanıma modeli yoktur: embedding kırpmanın kendi
 * piksellerinden hesaplanır — küçük sabit bir gri ızgaraya indirgenir, ortalaması çıkarılır ve
 * L2 ile normalize edilir. Aynı yüz 0'a yakın, benzemeyen yüz 1'e yakın kosinüs mesafesi verir.
 */
class FaceEmbedder(@Suppress("UNUSED_PARAMETER") context: Context) {

    /** Model dosyası gerekmez; her zaman kullanılabilir. */
    val isAvailable: Boolean = true

    /** Düz (desensiz) kırpmada null. */
    fun embed(crop: Bitmap): FloatArray? {
        val w = crop.width
        val h = crop.height
        // The whole crop is read once into a row-major array indexed y * w + x.
        val px = IntArray(w * h).also { crop.getPixels(it, 0, w, 0, 0, w, h) }
        val v = FloatArray(GRID * GRID)
        for (gy in 0 until GRID) for (gx in 0 until GRID) {
            // Her hücre kırpmanın kendi alanının gri ortalaması; küçük kırpmada en az bir piksel.
            val y0 = gy * h / GRID
            val y1 = maxOf((gy + 1) * h / GRID, y0 + 1)
            val x0 = gx * w / GRID
            val x1 = maxOf((gx + 1) * w / GRID, x0 + 1)
            var sum = 0f
            for (y in y0 until y1) for (x in x0 until x1) {
                val c = px[y * w + x]
                // Standard Rec. 601 luma weights turn each pixel into one grey value.
                sum += 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)
            }
            v[gy * GRID + gx] = sum / ((y1 - y0) * (x1 - x0))
        }
        // Subtracting the mean removes overall brightness. Dividing by the norm below removes
        // contrast, so only the light and dark pattern remains.
        val mean = v.average().toFloat()
        for (i in v.indices) v[i] -= mean
        val norm = sqrt(v.fold(0f) { s, x -> s + x * x })
        // A uniform crop leaves every cell at the mean, giving a norm near 0, so no vector is
        // produced.
        if (norm < 1e-3f) return null
        for (i in v.indices) v[i] /= norm
        return v
    }

    companion object {
        private const val GRID = 16

        /** Virgülle ayrılmış değerler; ';' içermez (OwnerFaceMatcher embedding'leri onunla ayırır). */
        fun encode(embedding: FloatArray): String = embedding.joinToString(",")

        fun decode(s: String): FloatArray = s.split(',').map { it.toFloat() }.toFloatArray()

        /** 1 - kosinüs benzerliği. */
        fun cosineDistance(a: FloatArray, b: FloatArray): Float {
            var dot = 0f
            var na = 0f
            var nb = 0f
            for (i in a.indices) {
                dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i]
            }
            // For the unit vectors embed returns, this equals 1 - dot. Identical vectors give 0
            // and opposite ones give 2.
            return 1f - dot / sqrt(na * nb)
        }
    }
}
