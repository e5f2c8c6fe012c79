/*
 * Turns OCR text lines and boxes into headword candidates and selection state, with every box held
 * in floating-point coordinates normalized 0..1 to the source image. extractHeadword strips
 * bullets and numbering and rejects sentence-like lines. pickPhraseOrWord then prefers a
 * dictionary multiword phrase at the line start, then a verb-plus-particle phrase, else the first
 * word. sanitizeHeadword and isPhoneticOrNoise filter each candidate. The box helpers dedupe by
 * normalized key, auto-select by dictionary membership or left-column position, and toggle
 * selection under a drag rectangle, while aspectFitDrawRect supplies the drawn image area that
 * viewRect and normRect convert through.
 */
package com.dravenex.app.service

import android.graphics.RectF
import com.dravenex.app.data.DictionaryService
import com.dravenex.app.data.WordItem

/**
 * OCR → 短词抽选与框选逻辑（浮点坐标，无 Android Rect/Point）。
 */
object WordSelectHeuristics {

    /**
     * Function words: boxes with these keys are never auto-selected, and phrases made only of them
     * are rejected.
     */
    private val stopwords = setOf(
        "a", "an", "the", "to", "of", "in", "on",
        "at", "for", "and", "or", "but", "is", "are", "was", "were", "be", "been", "being", "am", "do", "does",
        "did", "have", "has", "had", "with", "from", "by", "as", "it", "its", "this", "that", "these", "those",
        "he", "she", "they", "we", "you", "i", "me", "your", "his", "her", "their", "our", "not", "no", "yes", "if",
        "so", "than", "then", "there", "here", "when", "where", "what", "which", "who", "whom", "how", "why", "can",
        "could", "will", "would", "should", "may", "might", "must", "shall", "about", "into", "over", "after",
        "before", "under", "again", "further", "once", "also", "just", "only", "own", "same", "such", "too", "very",
        "my", "us", "while", "now", "up", "out", "off", "down", "all", "any", "each", "few", "more", "most", "other",
        "some", "both", "nor", "them", "him", "said", "say"
    )

    /**
     * Part-of-speech labels; any phrase token equal to one of these, or to "modal", rejects the
     * phrase so dictionary labels such as "adj" are not taken as words.
     */
    private val posTokens = setOf(
        "n", "v", "vt", "vi", "adj", "adv",
        "prep", "conj", "pron", "art", "num", "int", "aux"
    )

    /**
     * Two-letter words exempt from the stopword and no-vowel checks in sanitizeHeadword.
     */
    private val commonTwoLetter = setOf(
        "am", "an", "as", "at", "be", "by",
        "do", "go", "he", "if", "in", "is", "it", "me", "my", "no", "of", "on", "or", "so", "to", "up", "us", "we",
        "ok", "tv", "ox", "hi"
    )

    /**
     * Any of these characters marks the text as a phonetic transcription.
     */
    private val ipaChars = "əɪʊʌæɑɒɔɜɛθðʃʒŋɡˈˌː".toSet()

    /** 常见短语动词第二语素，用于识别 make out / work through 等短语 */
    private val particles = setOf(
        "up", "out", "in", "off", "on", "down", "away", "back", "over", "about", "along", "with",
        "for", "after", "around", "through", "across", "into", "onto", "upon", "aside", "apart",
        "ahead", "forward", "together", "by"
    )

    /**
     * Returns null for blank or sentence-like lines; a line led by Chinese returns up to 12
     * leading CJK characters as is.
     */
    fun extractHeadword(line: String, dictionary: List<WordItem> = emptyList()): String? {
        // trimStart also strips leading digits, dots and closing brackets, so "3) run" becomes
        // "run".
        val trimmed = line.trim()
            .trimStart('•', '·', '●', '○', '■', '□', '◆', '-', '–', '—', '*', '.', '、', ')', '）', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9')
            .replace(Regex("^\\d+\\s*[.)、．）]\\s*"), "")
            .trim()
        if (trimmed.isEmpty()) return null

        // Only an ASCII letter counts as a Latin start; an accented first letter goes to the
        // non-Latin branch.
        val latinStart = trimmed.firstOrNull()?.let { it.isLetter() && it.code < 128 } == true
        if (!latinStart) {
            val candidate = Regex("^[\\u4e00-\\u9fff]{1,12}").find(trimmed)?.value
            if (candidate != null) return candidate
            // The word must not follow a slash, apostrophe or letter, so a run of letters glued to
            // a preceding letter or slash is skipped.
            val m = Regex("(?:^|[^/'A-Za-z\\u00c0-\\u03ff])([A-Za-z]+(?:['-][A-Za-z]+)*)").find(trimmed) ?: return null
            return pickPhraseOrWord(m.groupValues[1], trimmed, dictionary)
        }

        // Lines with 8 or more words, or longer than 56 characters with 5 or more words, are
        // treated as example sentences.
        val wordCount = Regex("[A-Za-z]+(?:['-][A-Za-z]+)*").findAll(trimmed).count()
        if (wordCount >= 8) return null
        if (trimmed.length > 56 && wordCount >= 5) return null

        val match = Regex("^[A-Za-z]+(?:['-][A-Za-z]+)*").find(trimmed) ?: return null
        return pickPhraseOrWord(match.value, trimmed, dictionary)
    }

    /**
     * 优先句首词典短语、短语动词；否则单词。
     */
    private fun pickPhraseOrWord(firstWord: String, line: String, dictionary: List<WordItem>): String? {
        // The first word must pass sanitizeHeadword even when a phrase is later returned.
        val single = sanitizeHeadword(firstWord) ?: return null
        longestDictPhraseAtStart(line, dictionary)?.let { return it }
        extractParticlePhrase(line)?.let { return it }
        return single
    }

    /**
     * Tries prefixes of the first tokens from 4 down to 2 words against 2–4 word dictionary
     * entries; for "give up smoking" with entry "give up", "give up smoking" misses and "give up"
     * matches.
     */
    private fun longestDictPhraseAtStart(line: String, dictionary: List<WordItem>): String? {
        if (dictionary.isEmpty()) return null
        val tokens = Regex("[A-Za-z]+(?:['-][A-Za-z]+)*").findAll(line).map { it.value }.take(5).toList()
        if (tokens.size < 2) return null
        // The key set is rebuilt on every call, so the cost scales with dictionary size for each
        // line.
        val dictKeys = dictionary.asSequence()
            .map { DictionaryService.normalize(it.word) }
            .filter { it.contains(' ') }
            .filter { key ->
                val w = key.split(' ').size
                w in 2..4 && key.split(' ').none { it in posTokens || it == "modal" }
            }
            .toHashSet()
        if (dictKeys.isEmpty()) return null
        for (n in minOf(tokens.size, 4) downTo 2) {
            val candidate = tokens.take(n).joinToString(" ")
            val nk = DictionaryService.normalize(candidate)
            if (dictKeys.contains(nk)) {
                // Falls back to the raw candidate when sanitizeHeadword rejects it.
                return sanitizeHeadword(candidate) ?: candidate
            }
        }
        return null
    }

    /**
     * Matches a word followed by one or two particles, ignoring case; "work through, v." yields
     * "work through".
     */
    private fun extractParticlePhrase(line: String): String? {
        val particleAlt = particles.joinToString("|")
        val regex = Regex("(?i)^([A-Za-z]+)((?:\\s+(?:" + particleAlt + ")){1,2})\\b")
        val m = regex.find(line.trim()) ?: return null
        val verb = m.groupValues[1]
        val rest = m.groupValues[2]
        // Stopword verbs of three letters or fewer, such as "is on", are not phrase heads.
        if (verb.lowercase() in stopwords && verb.length <= 3) return null
        val after = line.trim().substring(m.range.last + 1).trimStart()
        // The text after the particles decides whether this is a headword or part of a sentence.
        if (!isValidPhraseBoundary(after)) return null
        val phrase = (verb + rest).replace(Regex("\\s+"), " ").trim()
        val parts = phrase.lowercase().split(' ')
        if (parts.size < 2 || parts.any { it in posTokens || it == "modal" }) return null
        if (!particles.contains(parts[1])) return null
        if (parts.size == 3 && !particles.contains(parts[2])) return null
        return sanitizeHeadword(phrase)
    }

    /**
     * Accepts end of text, punctuation, a digit, CJK, an opening bracket, quote or dash, or a
     * dotted label like "v."; another ordinary English word rejects the phrase, but a following
     * particle or label word is allowed.
     */
    private fun isValidPhraseBoundary(after: String): Boolean {
        if (after.isEmpty()) return true
        if (after.first() in ",，;；:：.。!！?？、)）]】/|") return true
        if (after.first().isDigit()) return true
        if (after.first().code in 0x4e00..0x9fff) return true
        if (after.first() in "(（[【<《\"“'‘-—=~～") return true
        val lower = after.lowercase()
        if (Regex("^(?:n|v|vt|vi|adj|adv|prep|conj|pron|art|num|int|aux|phr|pl|abbr)\\.").containsMatchIn(lower)) return true
        val nextWord = Regex("^[A-Za-z]+").find(after)?.value?.lowercase()
        if (nextWord != null && nextWord !in particles && nextWord !in posTokens) return false
        return true
    }

    /**
     * Collapses whitespace, requires 2–40 characters and at most 4 normalized words made of [a-z]
     * with internal apostrophes or hyphens, and returns the input's spelling with single spaces.
     */
    fun sanitizeHeadword(raw: String): String? {
        val s = raw.trim().replace(Regex("\\s+"), " ")
        if (s.length < 2 || s.length > 40) return null
        if (isPhoneticOrNoise(s)) return null
        val k = DictionaryService.normalize(s)
        if (k.length < 2) return null
        if (posTokens.contains(k)) return null
        val parts = k.split(' ').filter { it.isNotEmpty() }
        if (parts.size > 4) return null
        if (parts.any { it in posTokens || it == "modal" }) return null
        if (parts.size == 1) {
            val tw = parts[0]
            // Two-letter words outside commonTwoLetter fail if they are stopwords or contain no a,
            // e, i, o or u; "th" is rejected, "ax" passes.
            if (tw.length == 2 && tw !in commonTwoLetter) {
                if (tw in stopwords) return null
                if (Regex("[^aeiou]{2}").matches(tw)) return null
            }
            if (!Regex("[a-z]+(?:['-][a-z]+)*").matches(tw)) return null
        } else {
            if (parts.any { !Regex("[a-z]+(?:['-][a-z]+)*").matches(it) }) return null
            // Phrases made only of stopwords or only of particles fail; "along with" is all
            // particles.
            if (parts.all { it in stopwords }) return null
            if (parts.all { it in particles }) return null
        }
        return s.split(Regex("\\s+")).joinToString(" ")
    }

    /**
     * Noise means a slash, an IPA character, a part-of-speech label with dots removed, fewer than
     * 2 letters, or letters under 75% of non-space characters; "a1b2" has 2 of 4 and is noise.
     */
    fun isPhoneticOrNoise(raw: String): Boolean {
        val s = raw.trim()
        if (s.length < 2) return true
        val lower = s.lowercase().replace(".", "")
        if (lower in posTokens) return true
        if (s.any { it in ipaChars }) return true
        if (s.contains('/')) return true
        val letters = s.count { it.isLetter() }
        if (letters < 2) return true
        if (letters.toDouble() / s.replace(" ", "").length.coerceAtLeast(1) < 0.75) return true
        return false
    }

    /**
     * Chinese text counts when 1–8 characters long; English must pass sanitizeHeadword, any
     * multiword key counts, and a stopword counts only if longer than 3 letters.
     */
    fun isLikelyHeadword(raw: String): Boolean {
        if (raw.any { it.code in 0x4e00..0x9fff }) return raw.length in 1..8
        sanitizeHeadword(raw) ?: return false
        val key = DictionaryService.normalize(raw)
        if (key.contains(' ')) return true
        return key !in stopwords || key.length > 3
    }

    /**
     * Sizes are fractions of the image: too small, nearly full width, over 28% tall, a single word
     * taller than 1.35 times its width, or 1–2 characters under 2% wide are rejected.
     */
    fun isPlausibleWordBox(rect: RectF, text: String): Boolean {
        val w = rect.width()
        val h = rect.height()
        if (w <= 0.008f || h <= 0.004f) return false
        if (w > 0.98f || h > 0.28f) return false
        if (h > 1.35f * w && !text.contains(' ')) return false
        if (text.length <= 2 && w < 0.02f) return false
        return true
    }

    /**
     * Scales the character share by 1.25 and clamps it; "apple" in a 20-character line gives 5/20
     * × 1.25 = 0.3125.
     */
    fun headwordWidthFraction(headword: String, line: String): Float {
        val lw = headword.length.coerceAtLeast(1)
        val l = line.length.coerceAtLeast(1)
        val guess = (lw.toFloat() / l.toFloat()) * 1.25f
        val cap = if (headword.contains(' ')) 0.85f else 0.55f
        return guess.coerceIn(0.12f, cap)
    }

    /**
     * The clamp to 0.70 narrows phrase fractions up to 0.85 from headwordWidthFraction down to
     * 0.70.
     */
    fun leftSlice(rect: RectF, fraction: Float): RectF {
        val f = fraction.coerceIn(0.08f, 0.70f)
        return RectF(
            rect.left,
            rect.top,
            rect.left + rect.width() * f,
            rect.bottom
        )
    }

    /**
     * Keeps one box per normalized key and drops keys shorter than 2 characters.
     */
    fun deduplicateBoxes(boxes: List<OcrWordBox>): List<OcrWordBox> {
        val best = mutableMapOf<String, OcrWordBox>()
        for (b in boxes) {
            val k = b.normalizedKey
            if (k.length < 2) continue
            val existing = best[k]
            if (existing == null) {
                best[k] = b
                continue
            }
            val area = b.normalizedRect.width() * b.normalizedRect.height()
            val existArea = existing.normalizedRect.width() * existing.normalizedRect.height()
            // A larger area wins, and the left offset is subtracted so a box further left wins
            // among similar areas.
            val score = area - b.normalizedRect.left
            val existScore = existArea - existing.normalizedRect.left
            if (score > existScore) best[k] = b
        }
        // Reading order: centers more than 0.02 apart vertically sort by row, otherwise left to
        // right.
        return best.values.sortedWith(Comparator { a, b ->
            val dy = kotlin.math.abs(a.normalizedRect.centerY() - b.normalizedRect.centerY())
            if (dy > 0.02f) a.normalizedRect.centerY().compareTo(b.normalizedRect.centerY())
            else a.normalizedRect.left.compareTo(b.normalizedRect.left)
        })
    }

    /** 词典优先；词典未收录时用左侧列启发补漏 */
    fun applyAutoSelection(boxes: List<OcrWordBox>, dictionary: List<WordItem> = emptyList()): List<OcrWordBox> {
        if (boxes.isEmpty()) return boxes
        val dictKeys = dictionary
            .map { DictionaryService.normalize(it.word) }
            .filter { it.length >= 2 }
            .toSet()
        return boxes.map { b ->
            val key = b.normalizedKey
            when {
                // Stopwords are cleared even when the dictionary contains them.
                key in stopwords -> b.copy(autoSuggested = false, selected = false)
                dictKeys.isNotEmpty() -> {
                    // With a dictionary, a box is selected if its key is listed, if it is a
                    // multiword likely headword left of 0.55, or any likely headword left of 0.45.
                    val inDict = key in dictKeys ||
                        (key.contains(' ') && isLikelyHeadword(b.text) && b.normalizedRect.left < 0.55f)
                    val leftColHead = inDict || (isLikelyHeadword(b.text) && b.normalizedRect.left < 0.45f)
                    b.copy(autoSuggested = leftColHead, selected = leftColHead)
                }
                else -> {
                    // Without a dictionary, a likely headword starting left of 0.55 is selected.
                    val auto = isLikelyHeadword(b.text) && b.normalizedRect.left < 0.55f
                    b.copy(autoSuggested = auto, selected = auto)
                }
            }
        }
    }

    /** 清除已有选择后按词典重新自动选择 */
    fun reapplyAutoSelection(boxes: List<OcrWordBox>, dictionary: List<WordItem>): List<OcrWordBox> {
        // Manual selections are cleared as well as automatic ones.
        val reset = boxes.map { it.copy(autoSuggested = false, selected = false) }
        return applyAutoSelection(reset, dictionary)
    }

    /**
     * Mutates the list in place; the rectangle must be in normalized coordinates, and one 0.004 or
     * smaller on either side, like a tap, changes nothing.
     */
    fun selectIntersecting(boxes: MutableList<OcrWordBox>, rect: RectF, select: Boolean) {
        if (rect.width() <= 0.004f || rect.height() <= 0.004f) return
        for (i in boxes.indices) {
            if (RectF.intersects(boxes[i].normalizedRect, rect)) {
                boxes[i] = boxes[i].copy(selected = select)
            }
        }
    }

    /**
     * 等比缩放居中适配（与 ImageView fitCenter 一致）。
     * 归一化坐标相对原图为 0..1，与缩略图比例不同时不能只用 draw 尺寸归一化。
     */
    fun aspectFitDrawRect(imageW: Float, imageH: Float, containerW: Float, containerH: Float): RectF {
        // Non-positive sizes give an empty RectF; a 1000×500 image in a 400×400 view scales by 0.4
        // to 400×200 with top 100.
        if (imageW <= 0f || imageH <= 0f || containerW <= 0f || containerH <= 0f) return RectF()
        val scale = minOf(containerW / imageW, containerH / imageH)
        val scaledW = imageW * scale
        val scaledH = imageH * scale
        val left = (containerW - scaledW) / 2f
        val top = (containerH - scaledH) / 2f
        return RectF(left, top, left + scaledW, top + scaledH)
    }

    fun viewRect(fromNorm: RectF, draw: RectF): RectF {
        // Maps normalized image coordinates into the drawn area; x 0.5 in a draw rect from 0 to
        // 400 lands at 200.
        val l = draw.left + fromNorm.left * draw.width()
        val t = draw.top + fromNorm.top * draw.height()
        val r = draw.left + fromNorm.right * draw.width()
        val b = draw.top + fromNorm.bottom * draw.height()
        return RectF(l, t, r, b)
    }

    fun normRect(fromView: RectF, draw: RectF): RectF {
        // Returns an empty RectF when the drawn area is 1 pixel or less wide or high; results go
        // outside 0..1 where the view rectangle extends past the image.
        if (draw.width() <= 1f || draw.height() <= 1f) return RectF()
        return RectF(
            (fromView.left - draw.left) / draw.width(),
            (fromView.top - draw.top) / draw.height(),
            (fromView.right - draw.left) / draw.width(),
            (fromView.bottom - draw.top) / draw.height()
        )
    }
}
