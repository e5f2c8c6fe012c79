/*
 * Pairs the bitmap that was recognized with all recognized lines and the headword boxes, whose
 * coordinates are fractions of that bitmap.
 */
package com.dravenex.app.service

import android.graphics.Bitmap

data class OcrResult(
    val bitmap: Bitmap,
    val text: String,
    val boxes: List<OcrWordBox>,
)
