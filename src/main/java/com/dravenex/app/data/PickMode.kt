/*
 * Each mode supplies its display label through title; being @Serializable, modes encode by
 * constant name.
 */
package com.dravenex.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class PickMode {
    SEQUENTIAL,
    RANDOM,
    ;

    val title: String get() = when (this) {
        SEQUENTIAL -> "顺序推进"
        RANDOM -> "随机抽取"
    }
}
