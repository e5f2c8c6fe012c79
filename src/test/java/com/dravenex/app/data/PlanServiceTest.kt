/*
 * Unit tests for the pure planning and dictionary helpers, run with no Android runtime. They cover
 * sequential and random picking, finding recently correct words in logs, building and merging
 * today's plan, estimating and formatting time, parsing the book formats, and normalizing answers.
 * Six words w1 to w6, with meanings 词1 to 词6, serve as the book. The log helper builds a dictation
 * log whose entries hold each word upper-cased together with a per-word result.
 */
package com.dravenex.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlanServiceTest {
    private val words = (1..6).map { WordItem("w$it", "词$it") }
    private val today = DateUtils.todayKey()

    /**
     * Only the date and the per-word results vary between calls; every other field is fixed.
     */
    private fun log(date: String, vararg results: Pair<WordItem, Boolean?>) = DictationLog(
        id = date, date = date, bookName = "b", source = PlanSource.PLAN, total = results.size, correct = 0,
        wrong = 0, durationSec = 0, mode = DictationMode.LISTEN,
        words = results.map { (w, ok) -> LogWord(w.word.uppercase(), w.chinese, ok) },
    )

    @Test
    fun sequentialPickWrapsRoundTheBookAndSkipsExcludedWords() {
        // Starting at index 4 gives w5 and w6, wraps to w1, skips it as excluded and takes w2. The
        // cursor ends at 2, just after w2, with one skip counted.
        val r = PlanService.pickDailyWords(words, cursor = 4, count = 3, mode = PickMode.SEQUENTIAL, excludeKeys = setOf(words[0].id))
        assertEquals(listOf("w5", "w6", "w2"), r.words.map { it.word })
        assertEquals(2, r.nextCursor)
        assertEquals(1, r.excludedSkipped)
        // A cursor past the end (a shorter book) starts over; a count past the book takes each word once.
        val all = PlanService.pickDailyWords(words, cursor = 13, count = 50, mode = PickMode.SEQUENTIAL, excludeKeys = emptySet())
        // With six words, cursor 13 yields a list starting at w2, as 13 mod 6 = 1 would, and a
        // count of 50 yields all six words once each.
        assertEquals(listOf("w2", "w3", "w4", "w5", "w6", "w1"), all.words.map { it.word })
    }

    @Test
    fun randomPickHasNoRepeatsLeavesExcludedOutAndKeepsTheCursor() {
        val excluded = setOf(words[0].id, words[1].id)
        // Excluding w1 and w2 leaves four words, so a count of 10 yields just those four. Random
        // mode returns cursor 3 as it was given.
        val r = PlanService.pickDailyWords(words, cursor = 3, count = 10, mode = PickMode.RANDOM, excludeKeys = excluded)
        assertEquals(setOf("w3", "w4", "w5", "w6"), r.words.map { it.word }.toSet())
        assertEquals(4, r.words.size)
        assertEquals(3, r.nextCursor)
        assertEquals(2, r.excludedSkipped)
    }

    @Test
    fun recentlyCorrectKeysTakeOnlyRightAnswersInsideTheWindow() {
        // Today's log holds one right, one wrong and one unanswered result. The old log's right
        // answer lies outside a 7-day window.
        val logs = listOf(
            log(today, words[0] to true, words[1] to false, words[2] to null),
            log("2000-01-01", words[3] to true),
        )
        // Only today's right answer counts. The key matches words[0].id even though the log stored
        // the word upper-cased.
        assertEquals(setOf(words[0].id), PlanService.recentlyCorrectKeys(logs, 7))
        // A zero-day window leaves out even today's log.
        assertEquals(emptySet<String>(), PlanService.recentlyCorrectKeys(logs, 0))
    }

    @Test
    fun generatePicksFromTheBookAndThrowsWhenItIsEmpty() {
        // Cursor 1 in sequential mode picks w2 and w3, numbered 1 and 2, and the book's display
        // name comes from the BookSource.
        val r = PlanService.generate(BookSource.GAOKAO, mapOf("GAOKAO" to 1), PickMode.SEQUENTIAL, 2, 7, emptyList(), words)
        assertEquals(listOf("w2", "w3"), r.plan.words.map { it.word })
        assertEquals(listOf(1, 2), r.plan.words.map { it.index })
        assertEquals("GAOKAO" to "高考词汇", r.plan.bookId to r.plan.bookName)
        // An empty book makes generate throw. runCatching keeps the failure so its message can be
        // checked.
        val e = runCatching { PlanService.generate(BookSource.GAOKAO, emptyMap(), PickMode.RANDOM, 2, 7, emptyList(), emptyList()) }
        assertTrue(e.exceptionOrNull()?.message.orEmpty().contains("词库为空"))
    }

    @Test
    fun mergeJoinsTodaysPlanWithoutDuplicatesAndMovesOnlySequentialCursors() {
        fun plan(date: String, vararg w: WordItem) = DailyPlan(date, "GAOKAO", "高考词汇", PlanSource.PLAN, w.mapIndexed { i, x -> PlanWord.from(x, i + 1) })
        // Both existing words are answered and the completed count is 2, which the merge must
        // keep.
        val existing = plan(today, words[0], words[1]).let { it.copy(words = it.words.map { w -> w.copy(answered = true) }, completedCount = 2) }
        val merged = PlanService.mergeTodayPlan(existing, plan(today, words[1], words[2]), mapOf("GAOKAO" to 2), PickMode.SEQUENTIAL, "GAOKAO")
        // w2 appears in both plans but is kept once, and the joined words are renumbered 1 to 3.
        assertEquals(listOf("w1", "w2", "w3"), merged.plan.words.map { it.word })
        assertEquals(listOf(1, 2, 3), merged.plan.words.map { it.index })
        assertEquals(2, merged.plan.completedCount)
        // Sequential mode moves the GAOKAO cursor from 2 to 4.
        assertEquals(mapOf("GAOKAO" to 4), merged.cursors)

        val random = PlanService.mergeTodayPlan(existing, plan(today, words[3]), mapOf("GAOKAO" to 2), PickMode.RANDOM, "GAOKAO")
        assertEquals(mapOf("GAOKAO" to 2), random.cursors)
        // Yesterday's plan is replaced, not joined.
        val fresh = plan(today, words[4])
        // A plan from another date is dropped, and the fresh plan comes back unchanged.
        assertEquals(fresh, PlanService.mergeTodayPlan(plan("2000-01-01", words[0]), fresh, emptyMap(), PickMode.RANDOM, "GAOKAO").plan)
    }

    @Test
    fun durationEstimateAndFormat() {
        assertEquals(200, PlanService.estimateDurationSec(20, 2, 3.0))
        // Under a minute only seconds are printed, and whole minutes drop the seconds. 200 s
        // splits into 3 minutes and 20 seconds, since 3 × 60 + 20 = 200.
        assertEquals("45秒", PlanService.formatDuration(45))
        assertEquals("2分钟", PlanService.formatDuration(120))
        assertEquals("3分20秒", PlanService.formatDuration(200))
    }

    @Test
    fun parsersReadEachBookFormat() {
        // A leading number is stripped and the " - " separator is required. The part of speech is
        // split off the meaning, and a line without the dash gives null.
        assertEquals(WordItem("apple", "苹果", partOfSpeech = "n."), DictionaryService.parseLine("12. apple - n. 苹果"))
        assertEquals(WordItem("give up", "放弃"), DictionaryService.parseLine("3 give up - 放弃"))
        assertNull(DictionaryService.parseLine("apple 苹果"))
        // Words are trimmed, unknown keys such as x are ignored, and an entry with an empty word
        // is dropped.
        val gaokao = DictionaryService.parseGaokao("""{"words":[{"word":" abandon ","chinese":"放弃","phonetic":"/əˈbændən/","partOfSpeech":"v.","x":1},{"word":""}]}""")
        assertEquals(listOf(WordItem("abandon", "放弃", "/əˈbændən/", "v.")), gaokao)
        // text becomes the word, meaning becomes the Chinese and pinyin becomes the phonetic. The
        // entry without text is dropped.
        val chinese = DictionaryService.parseChineseLexicon("""{"items":[{"text":"山","pinyin":"shān","meaning":"高山"},{"pinyin":"x"}]}""")
        assertEquals(listOf(WordItem("山", "高山", "shān")), chinese)
    }

    @Test
    fun answersAreNormalizedPerSubject() {
        // English answers are lowercased, trimmed, reduced to single spaces and stripped of
        // punctuation; Chinese answers lose their punctuation.
        assertEquals("give up", DictionaryService.normalize("  Give   UP! "))
        assertEquals("春眠不觉晓", DictionaryService.normalize("春眠，不觉晓。", StudySubject.CHINESE))
        // The forms in brackets do not stop the bare headword from matching. Two empty strings do
        // not match, and a longer Chinese answer does not match a shorter one.
        assertTrue(DictionaryService.isAnswerCorrect("Be", "be (was; were)"))
        assertFalse(DictionaryService.isAnswerCorrect("", ""))
        assertFalse(DictionaryService.isAnswerCorrect("山水", "山", StudySubject.CHINESE))
        val dict = listOf(WordItem("look after", "照顾"), WordItem("apple", "苹果"))
        // Apple and apple collapse into one entry, and after is matched to the phrase look after.
        // x is dropped, while zebra is kept with a placeholder meaning.
        val matched = DictionaryService.match(listOf("Apple", "apple", "after", "x", "zebra"), dict)
        assertEquals(listOf("apple", "look after", "zebra"), matched.map { it.word })
        assertEquals("（词库未收录）", matched[2].chinese)
    }
}
