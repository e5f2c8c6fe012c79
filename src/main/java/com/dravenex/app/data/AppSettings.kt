/*
 * Holds user preferences as one immutable serializable value; change a setting with copy().
 */
package com.dravenex.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so AppSettings() gives the starting settings and decoding fills
 * any absent field from its default.
 */
@Serializable
data class AppSettings(
    val wordsPerDay: Int = 20,
    val repeatTimes: Int = 2,
    val intervalSec: Double = 3.0,
    val pickMode: PickMode = PickMode.RANDOM,
    val showChineseAfter: Boolean = true,
    val dictationMode: DictationMode = DictationMode.LISTEN,
    val speechRate: Float = 0.85f,
    val excludeCorrectDays: Int = 7,
    val colorTheme: ColorTheme = ColorTheme.CORAL,
)
