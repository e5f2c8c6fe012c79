/*
 * Serializable word entry with its Chinese text, answer result and user answer.
 */
package com.dravenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LogWord(
    val word: String,
    val chinese: String,
    val correct: Boolean? = null,
    val userAnswer: String = ""
)
