/*
 * Folds one study session's answers into a mistake book keyed by each word's normalized form for
 * the given subject. A wrong answer adds the word with a count of one or raises its count. A
 * correct answer lowers the count and drops the entry once it reaches zero. The updated book comes
 * back newest first.
 */
package com.dravenex.app.data

object MistakeBookService {
    fun applySession(
        book: List<MistakeWord>,
        results: List<PlanWord>,
        subject: StudySubject
    ): List<MistakeWord> {
        if (results.isEmpty()) return book
        // If two book entries share a key, associateBy keeps only the later one.
        val next = book.associateBy { keyOf(it.word, subject) }.toMutableMap()
        // Every entry touched in this call gets this same timestamp.
        val now = System.currentTimeMillis()
        results.forEach { result ->
            val key = keyOf(result.word, subject)
            // Words that normalize to an empty key are skipped.
            if (key.isEmpty()) return@forEach
            val existing = next[key]
            // Only an explicit true counts as correct, so false and null both take the
            // wrong-answer branch.
            if (result.correct == true) {
                if (existing != null) {
                    // For example, a count of 2 becomes 1 and is kept, while 1 becomes 0 and is
                    // removed.
                    val updatedCount = existing.wrongCount - 1
                    if (updatedCount <= 0) {
                        next.remove(key)
                    } else {
                        next[key] = existing.copy(wrongCount = updatedCount, updatedAt = now)
                    }
                }
            } else {
                if (existing == null) {
                    next[key] = MistakeWord(
                        word = result.word,
                        chinese = result.chinese,
                        phonetic = result.phonetic,
                        partOfSpeech = result.partOfSpeech,
                        wrongCount = 1,
                        updatedAt = now
                    )
                } else {
                    // Blank fields in the result keep the stored values.
                    next[key] = existing.copy(
                        chinese = result.chinese.ifBlank { existing.chinese },
                        phonetic = result.phonetic.ifBlank { existing.phonetic },
                        partOfSpeech = result.partOfSpeech.ifBlank { existing.partOfSpeech },
                        wrongCount = existing.wrongCount + 1,
                        updatedAt = now
                    )
                }
            }
        }
        // Entries touched in this session come first.
        return next.values.sortedByDescending { it.updatedAt }
    }

    fun keyOf(word: String, subject: StudySubject): String {
        return DictionaryService.normalize(word, subject)
    }
}
