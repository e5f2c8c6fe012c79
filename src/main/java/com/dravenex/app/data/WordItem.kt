package com.dravenex.app.data

import kotlinx.serialization.Serializable

/**
 * 一条单词记录。
 * - [word]：英文（或短语）
 * - [chinese]：中文释义，无则为空
 * - [phonetic]：音标，无则为空
 * - [partOfSpeech]：v./n./adj. 等；无则为空
 */
@Serializable
data class WordItem(
    val word: String,
    val chinese: String = "",
    val phonetic: String = "",
    val partOfSpeech: String = "",
) {
    /** 由小写单词与中文释义组成的键。 */
    val id: String get() = "${word.lowercase()}|$chinese"

    /** 朗读时使用的文本：去掉括号及括号内容（如 "be (was; were) "），结果为空时用原词。 */
    val speakText: String get() =
        word.replace(Regex("\\s*\\([^)]*\\)\\s*"), " ").trim().ifEmpty { word }
}
