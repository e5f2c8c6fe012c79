/*
 * Checks what finished dictations leave behind: the log list, separation by subject, streak and
 * totals, and the mistake book's counting rules. Most tests skip the dictation screen. Instead,
 * finish plans today's words once and passes marked copies straight to addLog, after which the UI
 * and the view model's lists are checked. The streak test writes logs to storage before launching,
 * and mistakeBookRules calls MistakeBookService directly with no UI.
 */
package com.dravenex.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravenex.app.data.DateUtils
import com.dravenex.app.data.DictationLog
import com.dravenex.app.data.DictationMode
import com.dravenex.app.data.LogWord
import com.dravenex.app.data.MistakeBookService
import com.dravenex.app.data.MistakeWord
import com.dravenex.app.data.PersistenceRepository
import com.dravenex.app.data.PlanSource
import com.dravenex.app.data.PlanWord
import com.dravenex.app.data.StudySubject
import com.dravenex.app.viewmodel.AppViewModel
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LogsAndMistakesTest {
    @get:Rule val rule = appComposeRule()

    @After
    fun settle() = clearStore()

    /** The first words of today's plan (made once), finished with the given marks as the dictation screen ends. */
    private fun finish(vm: AppViewModel, vararg marks: Boolean?) {
        // Planning waits off the main thread through await. Later calls reuse the same plan, so
        // repeated finishes mark the same leading words. The 42 is the duration, which the log
        // list shows as 42秒.
        if (vm.todayPlan == null) await { vm.generateTodayAndWait() }
        vm.addLog(vm.todayPlan!!.words.take(marks.size).mapIndexed { i, w -> w.copy(answered = true, correct = marks[i]) }, 42)
    }

    @Test
    fun aFinishedDictationIsLoggedAndItsMissGoesToTheMistakeBook() {
        val vm = rule.launchApp().viewModel()
        finish(vm, true, true, false)
        val missed = vm.todayPlan!!.words[2].word
        rule.onNodeWithText("日志").performClick()
        // Two right out of three shows as 2/3 and as 66%, rounded down from 66.7; the test expects
        // that percentage on two nodes.
        rule.waitForText("2/3")
        rule.onAllNodesWithText("66%").assertCountEquals(2)
        rule.onNodeWithText("42秒").assertExists()
        rule.onNodeWithText("首页").performClick()
        rule.onNodeWithText("错题本（1）").performScrollTo().performClick()
        rule.onNodeWithText(missed).assertExists()
        rule.onNodeWithText("错误 1 次").assertExists()
    }

    @Test
    fun deletingOneLogAndClearingAll() {
        val vm = rule.launchApp().viewModel()
        // This makes two logs, with totals 1 and 2. Deleting the first listed entry leaves the
        // total-1 log, so the list shows the newest log first.
        finish(vm, true)
        finish(vm, false, false)
        rule.onNodeWithText("日志").performClick()
        rule.onAllNodesWithContentDescription("删除")[0].performClick()
        rule.waitFor { vm.logs.size == 1 }
        assertEquals(1, vm.logs.single().total)
        rule.onNodeWithText("清空全部日志").performScrollTo().performClick()
        rule.onNodeWithText("确认清空").performClick()
        rule.waitForText("还没有听写记录")
        // A fresh repository reads storage directly, so this confirms the clear was saved and not
        // just dropped from the view model.
        rule.waitFor { await { PersistenceRepository(appContext).loadLogs(StudySubject.CHINESE) }.isEmpty() }
    }

    @Test
    fun redictatingMistakesRightLowersTheirCountAndRemovesThemAtZero() {
        val vm = rule.launchApp().viewModel()
        // Word 0 is missed in both sessions and word 1 only in the first, giving wrong counts of 2
        // and 1.
        finish(vm, false, false)
        finish(vm, false)
        val (twice, once) = vm.todayPlan!!.words.take(2).map { it.word }
        rule.onNodeWithText("错题重听（2）").performScrollTo().performClick()
        rule.waitForText("今日听写")
        assertEquals(PlanSource.MISTAKE, vm.todayPlan!!.source)
        assertEquals(setOf(twice, once), vm.todayPlan!!.words.map { it.word }.toSet())
        // Getting both words right lowers each count by one. Word 0 stays in the book with 1, and
        // word 1 reaches zero and leaves it.
        vm.addLog(vm.todayPlan!!.words.map { it.copy(answered = true, correct = true) }, 10)
        assertEquals(listOf(twice to 1), vm.mistakeBook.map { it.word to it.wrongCount })
    }

    @Test
    fun eachSubjectShowsItsOwnBookAndLogs() {
        val vm = rule.launchApp().viewModel()
        finish(vm, true)
        // Tapping 语文 and then 英语 switches to English, whose default book and empty log list
        // appear; switching back through the view model brings back the Chinese log.
        rule.onNodeWithText("语文").performClick()
        rule.onNodeWithText("英语").performClick()
        rule.waitForText("初中词汇")
        rule.onNodeWithText("日志").performClick()
        rule.waitForText("还没有听写记录")
        vm.switchSubject(StudySubject.CHINESE)
        rule.waitForText("1/1")
    }

    @Test
    fun streakAndTotalsCountFromStoredLogs() {
        fun daysAgo(n: Int) = DateUtils.keyFrom(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -n) }.time)
        fun log(n: Int, total: Int, correct: Int) = DictationLog(
            "l$n", daysAgo(n), "小学·字", PlanSource.PLAN, total, correct, total - correct, 30, DictationMode.LISTEN,
            List(total) { LogWord("字$it", "") },
        )
        // The store is cleared here because launchApp with keepStore skips its own clearing, which
        // would otherwise wipe the logs saved next.
        clearStore()
        // No log yet today keeps the streak of yesterday and the day before; the gap at 3 ends it.
        await { PersistenceRepository(appContext).saveLogs(StudySubject.CHINESE, listOf(log(1, 4, 3), log(2, 3, 3), log(4, 2, 0))) }
        val vm = rule.launchApp(keepStore = true).viewModel()
        assertEquals(2, vm.streakDays)
        // The totals are 3 logs and 4 + 3 + 2 = 9 words, with 6 of the 9 right, shown as 66%.
        assertEquals(Triple(3, 9, 66), vm.stats)
        rule.onNodeWithText("日志").performClick()
        rule.onNodeWithText("66%").assertExists()
    }

    @Test
    fun mistakeBookRules() {
        val book = listOf(MistakeWord("Apple", "苹果", wrongCount = 2, updatedAt = 1), MistakeWord("dog", "狗", updatedAt = 2))
        // An empty session returns the very same list instance.
        assertSame(book, MistakeBookService.applySession(book, emptyList(), StudySubject.ENGLISH))
        // Both apple! and Apple count against the stored Apple, and the missed !! entry never
        // joins the book.
        val next = MistakeBookService.applySession(
            book,
            listOf(
                PlanWord(1, "apple!", "", correct = true),
                PlanWord(2, "dog", "", correct = true),
                PlanWord(3, "cat", "猫", correct = null),
                PlanWord(4, "Apple", "", correct = false),
                PlanWord(5, "!!", "", correct = false),
            ),
            StudySubject.ENGLISH,
        )
        // apple: 2 - 1 + 1; dog: 1 - 1 is removed; cat: unmarked is a miss; a blank meaning keeps the stored one.
        assertEquals(setOf(Triple("Apple", "苹果", 2), Triple("cat", "猫", 1)), next.map { Triple(it.word, it.chinese, it.wrongCount) }.toSet())
        // The resulting book is ordered by updatedAt, newest first.
        assertEquals(next.sortedByDescending { it.updatedAt }, next)
    }
}
