/*
 * Serializable colour theme options, each mapped to a Chinese title string.
 */
package com.dravenex.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class ColorTheme {
    CORAL,
    CREAM;

    val title: String
        get() = when (this) {
            CORAL -> "珊瑚暖阳"
            CREAM -> "奶油柔光"
        }
}
