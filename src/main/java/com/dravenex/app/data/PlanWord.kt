/*
 * Holds one word of a study plan with the learner's answer state, serializable via
 * kotlinx.serialization; from() turns a WordItem into an unanswered entry at a given index.
 */
package com.dravenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanWord(
    val index: Int,
    val word: String,
    val chinese: String,
    val phonetic: String = "",
    val partOfSpeech: String = "",
    val answered: Boolean = false,
    val correct: Boolean? = null,
    val userAnswer: String = ""
) {
    companion object {
        /**
         * Copies only the word fields, so answered, correct and userAnswer start at their
         * defaults.
         */
        fun from(item: WordItem, index: Int): PlanWord {
            return PlanWord(
                index = index,
                word = item.word,
                chinese = item.chinese,
                phonetic = item.phonetic,
                partOfSpeech = item.partOfSpeech
            )
        }
    }
}
