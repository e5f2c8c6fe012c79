/*
 * Serializable dictation modes, each mapped to display texts.
 */
package com.dravenex.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class DictationMode {
    LISTEN,
    INTERACTIVE;

    /**
     * A getter with no backing field, so enum serialization keeps only the constant name.
     */
    val title: String
        get() = when (this) {
            LISTEN -> "连续听写"
            INTERACTIVE -> "逐词输入"
        }

    val subtitle: String
        get() = when (this) {
            LISTEN -> "自动朗读，适合纸笔默写"
            INTERACTIVE -> "听完拼写，即时判分"
        }
}
