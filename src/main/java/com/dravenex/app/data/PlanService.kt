package com.dravenex.app.data

import java.util.Calendar
import kotlin.math.roundToInt

/**
 * 今日计划：按顺序或随机抽词、避开近期做对的词、与已有计划合并、估算用时。
 */
object PlanService {

    data class PickResult(val words: List<WordItem>, val nextCursor: Int, val excludedSkipped: Int)

    data class GenerateResult(val plan: DailyPlan, val skippedCount: Int)

    data class MergeResult(val plan: DailyPlan, val cursors: Map<String, Int>)

    /** Seconds one reading of a word is taken to last in the estimate. */
    private const val SPEAK_SEC = 2.0

    /**
     * Keys (WordItem.id) of words answered right in logs of the last [days] days, today included.
     * Zero or fewer days turns the rule off and gives an empty set.
     */
    fun recentlyCorrectKeys(logs: List<DictationLog>, days: Int): Set<String> {
        if (days <= 0) return emptySet()
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -(days - 1))
        // Date keys are yyyy-MM-dd, so comparing the strings compares the days.
        val since = DateUtils.keyFrom(cal.time)
        return logs.asSequence()
            .filter { it.date >= since }
            .flatMap { it.words.asSequence() }
            .filter { it.correct == true }
            .map { WordItem(it.word, it.chinese).id }
            .toSet()
    }

    /**
     * SEQUENTIAL walks on from [cursor] (wrapping round the book) and returns where the next pick
     * starts; RANDOM draws without repeats and leaves the cursor as it is. Words whose key is in
     * [excludeKeys] are passed over and counted in excludedSkipped.
     */
    fun pickDailyWords(
        words: List<WordItem>,
        cursor: Int,
        count: Int,
        mode: PickMode,
        excludeKeys: Set<String>,
    ): PickResult {
        if (words.isEmpty() || count <= 0) return PickResult(emptyList(), cursor, 0)
        return when (mode) {
            PickMode.SEQUENTIAL -> {
                val picked = mutableListOf<WordItem>()
                var skipped = 0
                var pos = Math.floorMod(cursor, words.size)
                // Each word is looked at once at most, so a book shorter than count ends the walk.
                repeat(words.size) {
                    if (picked.size >= count) return@repeat
                    val word = words[pos]
                    if (word.id in excludeKeys) skipped++ else picked += word
                    pos = (pos + 1) % words.size
                }
                PickResult(picked, pos, skipped)
            }
            PickMode.RANDOM -> {
                val pool = words.filter { it.id !in excludeKeys }
                PickResult(pool.shuffled().take(count), cursor, words.size - pool.size)
            }
        }
    }

    /** 为 PlanScreen 生成计划；词库为空时抛出带提示的异常。 */
    fun generate(
        book: BookSource,
        cursors: Map<String, Int>,
        pickMode: PickMode,
        wordsPerDay: Int,
        excludeCorrectDays: Int,
        logs: List<DictationLog>,
        words: List<WordItem>,
    ): GenerateResult {
        require(words.isNotEmpty()) { "词库为空，请先选择并加载词库" }
        val result = pickDailyWords(
            words = words,
            cursor = cursors[book.name] ?: 0,
            count = wordsPerDay,
            mode = pickMode,
            excludeKeys = recentlyCorrectKeys(logs, excludeCorrectDays),
        )
        require(result.words.isNotEmpty()) { "没有可抽取的词（近期都已做对）" }
        val plan = DailyPlan(
            date = DateUtils.todayKey(),
            bookId = book.name,
            bookName = book.displayName,
            source = PlanSource.PLAN,
            words = result.words.mapIndexed { i, w -> PlanWord.from(w, i + 1) },
        )
        return GenerateResult(plan, result.excludedSkipped)
    }

    /**
     * Joins [newPlan] to today's [existing] plan: words already in it (same word and meaning) are
     * not added twice, and new ones are numbered on after the last. In SEQUENTIAL mode the book's
     * cursor moves on by the words picked; RANDOM keeps the cursors as they are.
     */
    fun mergeTodayPlan(
        existing: DailyPlan?,
        newPlan: DailyPlan,
        cursors: Map<String, Int>,
        pickMode: PickMode,
        bookName: String,
    ): MergeResult {
        val nextCursors = if (pickMode == PickMode.SEQUENTIAL) {
            cursors + (bookName to (cursors[bookName] ?: 0) + newPlan.words.size)
        } else {
            cursors
        }
        if (existing == null || !existing.isToday() || existing.words.isEmpty()) {
            return MergeResult(newPlan, nextCursors)
        }
        val seen = existing.words.map { keyOf(it) }.toMutableSet()
        val added = newPlan.words.filter { seen.add(keyOf(it)) }
        val words = existing.words + added.mapIndexed { i, w -> w.copy(index = existing.words.size + i + 1) }
        return MergeResult(existing.copy(words = words), nextCursors)
    }

    private fun keyOf(word: PlanWord) = WordItem(word.word, word.chinese).id

    /** Each word is read repeatTimes times, each reading followed by the interval. */
    fun estimateDurationSec(wordsPerDay: Int, repeatTimes: Int, intervalSec: Double): Int =
        (wordsPerDay * repeatTimes * (SPEAK_SEC + intervalSec)).roundToInt()

    /** 例：45 → "45秒"，120 → "2分钟"，150 → "2分30秒"。 */
    fun formatDuration(sec: Int): String {
        val s = sec.coerceAtLeast(0)
        return when {
            s < 60 -> "${s}秒"
            s % 60 == 0 -> "${s / 60}分钟"
            else -> "${s / 60}分${s % 60}秒"
        }
    }
}
