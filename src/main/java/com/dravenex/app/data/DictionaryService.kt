/*
 * Loads a word list from an app asset and turns each entry into a WordItem: JUNIOR uses a
 * plain-text line parser, GAOKAO a JSON words array, and any other book a JSON items array.
 * normalize is the shared key function. isAnswerCorrect compares two normalized strings, while
 * match builds a normalized-key index of the dictionary and looks recognized strings up in it. The
 * two extract functions pull raw tokens out of free text, deduplicated by normalized key, giving
 * string lists of the kind match accepts. Nothing is cached, so each load call reopens and
 * reparses the asset.
 */
package com.dravenex.app.data

import android.content.Context
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object DictionaryService {
    /**
     * ignoreUnknownKeys lets the asset JSON carry fields the private data classes don't declare
     * without failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    fun load(context: Context, book: BookSource): List<WordItem> {
        val fileName = "${book.resourceName}.${book.resourceExt}"
        // use closes the stream. A missing asset makes open throw, and the whole file is read into
        // memory.
        val text = context.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
        val words = when (book) {
            BookSource.JUNIOR -> parseJunior(text)
            BookSource.GAOKAO -> parseGaokao(text)
            else -> parseChineseLexicon(text)
        }
        // Throws IllegalArgumentException when every line or entry was skipped, so callers never
        // receive an empty list.
        require(words.isNotEmpty()) { "词库解析结果为空" }
        return words
    }

    fun parseJunior(text: String): List<WordItem> {
        return text.lineSequence()
            .mapNotNull { parseLine(it) }
            .toList()
    }

    fun parseLine(line: String): WordItem? {
        var value = line.trim()
        if (value.isEmpty()) return null
        // Drops a leading list number, so "12. apple - n. 苹果" becomes "apple - n. 苹果".
        value = value.replace(Regex("^\\d+\\.?\\s*"), "")
        // Only the first " - " splits, so a later " - " stays in the meaning. Lines without " - "
        // are dropped.
        val parts = value.split(" - ", limit = 2)
        if (parts.size < 2) return null
        val word = parts[0].trim()
        val meaningText = parts[1].trim()
        // A leading run of letters and dots followed by whitespace becomes the part of speech: "n.
        // 苹果" gives "n." and "苹果". Plain "苹果" takes the else branch.
        val posMeaning = Regex("^([a-z.]+)\\s+(.+)$", RegexOption.IGNORE_CASE).find(meaningText)
        return if (posMeaning != null) {
            WordItem(
                word = word,
                chinese = posMeaning.groupValues[2],
                partOfSpeech = posMeaning.groupValues[1]
            )
        } else {
            WordItem(word = word, chinese = meaningText)
        }
    }

    fun parseGaokao(text: String): List<WordItem> {
        val file = json.decodeFromString<GaokaoFile>(text)
        return file.words.mapNotNull { item ->
            val word = item.word?.trim().orEmpty()
            // Null or blank words are skipped, and missing text fields become empty strings.
            if (word.isEmpty()) return@mapNotNull null
            WordItem(
                word = word,
                chinese = item.chinese.orEmpty(),
                phonetic = item.phonetic.orEmpty(),
                partOfSpeech = item.partOfSpeech.orEmpty()
            )
        }
    }

    fun parseChineseLexicon(text: String): List<WordItem> {
        val file = json.decodeFromString<ChineseLexiconFile>(text)
        return file.items.mapNotNull { item ->
            val word = item.text?.trim().orEmpty()
            // Here text maps to word, meaning to chinese, and pinyin to phonetic.
            if (word.isEmpty()) return@mapNotNull null
            WordItem(
                word = word,
                chinese = item.meaning.orEmpty(),
                phonetic = item.pinyin.orEmpty()
            )
        }
    }

    fun normalize(word: String, subject: StudySubject = StudySubject.ENGLISH): String {
        return when (subject) {
            StudySubject.ENGLISH -> word
                .lowercase(Locale.ROOT)
                .replace(Regex("[^\\p{L}\\p{M}\\p{Nd}_\\s'-]"), "")
                .replace(Regex("\\s+"), " ")
                .trim()
            StudySubject.CHINESE -> word
                .replace(Regex("\\s+"), "")
                .replace(Regex("[，。！？、；：\"'（）()《》【】\\[\\]·•…—\\-]"), "")
                .trim()
        }
    }

    fun isAnswerCorrect(input: String, answer: String, subject: StudySubject = StudySubject.ENGLISH): Boolean {
        val normalizedInput = normalize(input, subject)
        val normalizedAnswer = normalize(answer, subject)
        // An answer that is empty after normalization never matches, even against an equally empty
        // input.
        if (normalizedInput.isEmpty() || normalizedAnswer.isEmpty()) return false
        if (normalizedInput == normalizedAnswer) return true
        if (subject == StudySubject.CHINESE) return false
        // Brackets are stripped before normalize, which would drop the brackets but keep their words.
        return normalize(stripBracketInfo(input), subject) == normalize(stripBracketInfo(answer), subject)
    }

    private fun stripBracketInfo(value: String): String {
        // Each "(...)" group and its surrounding spaces become one space, so "apple (n.)" becomes
        // "apple".
        return value.replace(Regex("\\s*\\([^)]*\\)\\s*"), " ").replace(Regex("\\s+"), " ").trim()
    }

    fun match(
        recognized: List<String>,
        dict: List<WordItem>,
        subject: StudySubject = StudySubject.ENGLISH
    ): List<WordItem> {
        // Full entries are written with set, so a later entry overrides an earlier one with the
        // same key. Aliases use putIfAbsent, so a full entry always wins over an alias. For
        // example, "look after (sb.)" adds the aliases "look" and "after".
        val dictMap = linkedMapOf<String, WordItem>()
        dict.forEach { item ->
            dictMap[normalize(item.word, subject)] = item
            if (subject == StudySubject.ENGLISH) {
                // Also index each word of the entry (without bracketed notes) as an alias
                normalize(item.word.replace(Regex("\\s*\\([^)]*\\)\\s*"), " "), subject)
                    .split(' ')
                    .filter { it.length >= 2 }
                    .forEach { alias -> dictMap.putIfAbsent(alias, item) }
            }
        }
        val seen = linkedSetOf<String>()
        val result = mutableListOf<WordItem>()
        // A single Chinese character is accepted as a key, but English keys need at least two
        // characters.
        val minLength = if (subject == StudySubject.CHINESE) 1 else 2
        recognized.forEach { raw ->
            val key = normalize(raw, subject)
            // A repeated normalized key is skipped, so results keep first-seen order.
            if (key.length < minLength || key in seen) return@forEach
            seen += key
            // Unmatched strings still appear, with the trimmed raw text and a placeholder meaning.
            result += dictMap[key] ?: WordItem(
                word = raw.trim(),
                chinese = "（词库未收录）"
            )
        }
        return result
    }

    fun extractEnglishWords(text: String): List<String> {
        // Matches a word starting with a letter, optionally followed by a parenthesized English
        // note, such as "look (at)".
        val regex = Regex("[A-Za-z][A-Za-z'-]*(?:\\s*\\([A-Za-z\\s']+\\))?")
        val seen = linkedSetOf<String>()
        val words = mutableListOf<String>()
        regex.findAll(text).forEach { match ->
            val raw = match.value.trim()
            val key = normalize(raw, StudySubject.ENGLISH)
            // seen.add returns false for a repeat, so the first spelling wins. Single letters like
            // "a" are dropped.
            if (key.length >= 2 && seen.add(key)) {
                words += raw
            }
        }
        return words
    }

    fun extractChineseEntries(text: String): List<String> {
        // A run of more than 12 ideographs is split into consecutive matches of at most 12
        // characters.
        val regex = Regex("[\\u4e00-\\u9fff]{1,12}")
        val seen = linkedSetOf<String>()
        val words = mutableListOf<String>()
        regex.findAll(text).forEach { match ->
            val raw = match.value.trim()
            val key = normalize(raw, StudySubject.CHINESE)
            if (key.isNotEmpty() && seen.add(key)) {
                words += raw
            }
        }
        return words
    }

    /**
     * Default values let a missing key decode to an empty list or null instead of failing.
     */
    @Serializable
    private data class GaokaoFile(
        val words: List<GaokaoWord> = emptyList()
    )

    @Serializable
    private data class GaokaoWord(
        val word: String? = null,
        val chinese: String? = null,
        val phonetic: String? = null,
        val partOfSpeech: String? = null
    )

    @Serializable
    private data class ChineseLexiconFile(
        val items: List<ChineseLexiconItem> = emptyList()
    )

    @Serializable
    private data class ChineseLexiconItem(
        val text: String? = null,
        val pinyin: String? = null,
        val meaning: String? = null
    )
}
