/*
 * Immutable data class with value equality and copy(); its defaults are 1, 30 and false.
 */
package com.mitania.nazar.data

data class Settings(
    val failedAttemptThreshold: Int = 1,
    val retentionDays: Int = 30,
    val testMode: Boolean = false,
)
