/*
 * Drives the Uri path: decode upright from EXIF, cap the long side at 2000 px, then run
 * recognition with orientation retries.
 */
package com.dravenex.app.service

import android.content.Context
import android.net.Uri

import com.dravenex.app.data.WordItem

internal suspend fun recognizeWordBoxesBlock(
    context: Context,
    uri: Uri,
    service: OcrService,
    dictionary: List<WordItem>,
): OcrResult {
    // A Uri that cannot be opened or decoded fails here with IllegalStateException before any
    // recognition runs.
    val upright = OcrService.loadUprightBitmap(context, uri) ?: error("无法读取图片")
    val scaled = OcrService.scaleForOcr(upright)
    return service.recognizeWithOrientationFix(scaled, dictionary)
}
