package com.mitania.nazar.layer_b

/**
 * Bellek içinde tutulan kamera çerçeveleri (kodlanmış görüntü baytları).
 */
class RamFrames(private val frames: MutableList<ByteArray>) {
    /** Bayt boyutu en büyük çerçeve — kabaca en net aday. */
    fun best(): ByteArray = frames.maxByOrNull { it.size } ?: ByteArray(0)

    /** Tüm örnekler (çok-yüz tarama için). */
    fun all(): List<ByteArray> = frames

    val isEmpty: Boolean get() = frames.isEmpty()

    /** Baytları sıfırlar ve listeyi boşaltır. */
    fun wipe() {
        // Zeroes the byte contents first, so references handed out by all() no longer hold image
        // data.
        frames.forEach { it.fill(0) }
        frames.clear()
    }
}
