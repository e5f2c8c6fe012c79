/*
 * Serializable record of one dictation session, holding counts, duration, mode and the per-word
 * results.
 */
package com.dravenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DictationLog(
    val id: String,
    val date: String,
    val bookName: String,
    val source: PlanSource,
    val total: Int,
    val correct: Int,
    val wrong: Int,
    val durationSec: Int,
    val mode: DictationMode,
    val words: List<LogWord>,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Truncated integer percent, e.g. 2 correct of 3 gives 66; a total of zero or below gives 0.
     */
    val accuracy: Int get() = if (total <= 0) 0 else ((correct.toDouble() / total) * 100).toInt()
}
