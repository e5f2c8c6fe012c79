/*
 * Lists the two subjects, each with Chinese display strings.
 */
package com.dravenex.app.data

import kotlinx.serialization.Serializable

/**
 * 支持的学科维度。
 */
@Serializable
enum class StudySubject {
    CHINESE,
    ENGLISH;

    /**
     * Both whens are exhaustive, so a new constant needs a branch in each.
     */
    val title: String
        get() = when (this) {
            CHINESE -> "语文"
            ENGLISH -> "英语"
        }

    val subtitle: String
        get() = when (this) {
            CHINESE -> "字 · 词 · 成语听写"
            ENGLISH -> "单词听写与发音"
        }
}
