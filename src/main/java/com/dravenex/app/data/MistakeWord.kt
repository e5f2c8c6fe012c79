/*
 * Serializable word entry whose count defaults to 1 and whose timestamp defaults to creation time.
 */
package com.dravenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MistakeWord(
    val word: String,
    val chinese: String = "",
    val phonetic: String = "",
    val partOfSpeech: String = "",
    val wrongCount: Int = 1,
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Keeps only the four text fields, dropping wrongCount and updatedAt.
     */
    fun toWordItem(): WordItem = WordItem(word, chinese, phonetic, partOfSpeech)
}
