/*
 * Decides whether a face belongs to the enrolled owner. ML Kit finds the largest face, which is
 * cropped and turned into an embedding by FaceEmbedder, then compared by cosine distance with each
 * stored owner embedding. Enrollment joins the encoded embeddings with semicolons and saves them
 * in KeystoreVault. loadOwner reads and splits them back and caches the list for 10 seconds.
 * Detection blocks on Tasks.await, which throws on the main thread; the catch turns that into "no
 * face".
 */
package com.mitania.nazar.layer_b

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.util.Log

import com.mitania.nazar.data.KeystoreVault
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

/**
 * Sahip yüzü eşleştirici: kamera çerçevesinden en büyük yüzü ML Kit ile
 * bulur, embedding üretir, kayıtlı sahip embedding'leriyle kosinüs
 * mesafesi hesaplar.
 *
 * Sahip embedding'leri [KeystoreVault] üzerinden `owner_face_embeddings`
 * anahtarıyla saklanır — ham yüz görselinin kendisi DEPOLANMAZ. Yüklenen
 * embedding listesi 10 sn önbelleklenir.
 */
class OwnerFaceMatcher(private val context: Context) {

    private val embedder = FaceEmbedder(context)
    private val detector: FaceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .build()
    )

    fun isModelAvailable(): Boolean = embedder.isAvailable

    fun isEnrolled(): Boolean = loadOwner().isNotEmpty()

    /**
     * Her fotoğraftan yüzü ML Kit ile bulup kırpar, embedding çıkarır,
     * [KeystoreVault]'a yazar.
     * Başarı = en az bir yüz. Döner: kaydedilen açı (embedding) sayısı.
     */
    fun enrollFromPaths(paths: List<String>): Int {
        if (!embedder.isAvailable) {
            Log.e("Nazar", "enroll: model yok (isAvailable=false)")
            return 0
        }
        val embs = mutableListOf<FloatArray>()
        for (path in paths) {
            val bmp = try { BitmapFactory.decodeFile(path) } catch (_: Throwable) { null }
            if (bmp == null) { Log.e("Nazar", "enroll: bitmap okunamadi $path"); continue }
            // When no face is found, the run block logs and yields null, so the second elvis skips
            // the photo.
            val face = detectLargestFace(bmp) ?: run { Log.e("Nazar", "enroll: yuz bulunamadi $path"); null } ?: continue
            val emb = embedder.embed(cropFace(bmp, face.boundingBox))
            if (emb == null) { Log.e("Nazar", "enroll: embed null $path"); continue }
            embs.add(emb)
        }
        Log.i("Nazar", "enroll: ${embs.size} aci kaydedildi (paths=${paths.size})")
        // Returning before the write leaves any earlier enrollment untouched when no photo yields
        // an embedding.
        if (embs.isEmpty()) return 0
        // Replaces the whole stored set. The cache is not reset, so loadOwner can return the
        // previous list for up to 10 seconds.
        KeystoreVault.putSecure(
            context, KEY_OWNER_EMB,
            embs.joinToString(";") { FaceEmbedder.encode(it) }
        )
        return embs.size
    }

    /** Verilen yüz kırpması sahibe ait mi? */
    fun isOwner(faceCrop: Bitmap): Boolean {
        val owner = loadOwner()
        if (owner.isEmpty()) return false
        val emb = embedder.embed(faceCrop) ?: return false
        // One close enrolled angle is enough. For example, distances of 0.72 and 0.41 give true,
        // because 0.41 < 0.6.
        return owner.any { o -> FaceEmbedder.cosineDistance(o, emb) < MATCH_THRESHOLD }
    }

    /** Çerçeve dizisindeki herhangi bir yüz sahibine uyuyor mu? */
    fun anyMatchesOwner(frames: RamFrames): Boolean {
        val owner = loadOwner()
        if (owner.isEmpty() || frames.isEmpty) return false
        // Returns on the first matching frame. Frames that fail to decode, have no face or give no
        // embedding are skipped.
        for (frame in frames.all()) {
            val bmp = BitmapFactory.decodeByteArray(frame, 0, frame.size) ?: continue
            val face = detectLargestFace(bmp) ?: continue
            val emb = embedder.embed(cropFace(bmp, face.boundingBox)) ?: continue
            if (owner.any { o -> FaceEmbedder.cosineDistance(o, emb) < MATCH_THRESHOLD }) {
                return true
            }
        }
        return false
    }

    private var cache: List<FloatArray>? = null
    private var cacheAt: Long = 0

    private fun loadOwner(): List<FloatArray> {
        val now = System.currentTimeMillis()
        // A cached list younger than 10,000 ms is returned as is, even when it is empty.
        cache?.let { if (now - cacheAt < 10_000) return it }
        val v = KeystoreVault.getSecure(context, KEY_OWNER_EMB)
        // One undecodable entry throws, and the catch then empties the whole list, so corrupt data
        // reads as "not enrolled".
        val list = if (v == null) emptyList() else try {
            v.split(";").filter { it.isNotBlank() }.map { FaceEmbedder.decode(it) }
        } catch (_: Throwable) { emptyList() }
        cache = list
        cacheAt = now
        return list
    }

    private fun detectLargestFace(bmp: Bitmap): Face? = try {
        val img = InputImage.fromBitmap(bmp, 0)
        val faces = Tasks.await(detector.process(img))
        // Keeps the face whose box has the largest area. For example, 120×150 = 18000 beats
        // 100×100 = 10000.
        faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }
    } catch (_: Throwable) { null }

    private fun cropFace(bmp: Bitmap, box: Rect): Bitmap {
        // Clamps the box into the bitmap. Negative left or top becomes 0. Width and height are cut
        // to the remaining space but kept at least 1. For example, on a 640-wide bitmap, a box at
        // left 600 with width 100 gets w = 40.
        val x = box.left.coerceAtLeast(0)
        val y = box.top.coerceAtLeast(0)
        val w = box.width().coerceAtMost(bmp.width - x).coerceAtLeast(1)
        val h = box.height().coerceAtMost(bmp.height - y).coerceAtLeast(1)
        return Bitmap.createBitmap(bmp, x, y, w, h)
    }

    companion object {
        private const val KEY_OWNER_EMB = "owner_face_embeddings"
        // Kosinüs mesafesi bu değerin altındaysa yüz sahibe ait sayılır.
        private const val MATCH_THRESHOLD = 0.6f
    }
}
