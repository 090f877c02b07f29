package com.mitania.nazar.data

/**
 * insertSession ignores endedAt and always stores null.
 */
data class IntruderSession(
    val id: String,
    val startedAt: Long,       // epoch ms
    val photoRef: String,      // şifreli fotoğraf dosya kimliği
    val endedAt: Long? = null
)
