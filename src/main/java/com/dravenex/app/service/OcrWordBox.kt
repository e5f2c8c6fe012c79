/*
 * Holds one headword box with its normalized rect and two mutable selection flags.
 */
package com.dravenex.app.service

import android.graphics.RectF

import com.dravenex.app.data.DictionaryService

import java.util.UUID

/** 识别出的单词框。 */
data class OcrWordBox(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    /** 归一化矩形 */
    val normalizedRect: RectF,
    val confidence: Float = 1f,
    var autoSuggested: Boolean = false,
    var selected: Boolean = false,
) {
    /**
     * Recomputed from text on every access. Every box gets a random id, so two boxes with the same
     * text and rect are still unequal.
     */
    val normalizedKey: String get() = DictionaryService.normalize(text)
}
