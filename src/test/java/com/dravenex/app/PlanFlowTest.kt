/*
 * Exercises the plan tab and the home start button through the UI, then checks both the view model
 * and the stored copy. A book chosen on the plan tab is loaded and persisted. The start button
 * builds today's plan from the current book and opens the dictation. The regenerate button merges
 * a fresh pick into today's plan, and it moves the per-book cursor only in sequential mode.
 */
package com.dravenex.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravenex.app.data.BookSource
import com.dravenex.app.data.DictionaryService
import com.dravenex.app.data.PersistenceRepository
import com.dravenex.app.data.PickMode
import com.dravenex.app.data.PlanSource
import com.dravenex.app.data.StudySubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlanFlowTest {
    @get:Rule val rule = appComposeRule()

    @After
    fun settle() = clearStore()

    @Test
    fun choosingABookOnThePlanTabLoadsIt() {
        val vm = rule.launchApp().viewModel()
        rule.onNodeWithText("计划").performClick()
        rule.onNodeWithText("初中·成语").performScrollTo().performClick()
        val words = DictionaryService.load(appContext, BookSource.JUNIOR_IDIOMS)
        // The loaded list must equal what the dictionary service reads for that book, entry for
        // entry.
        rule.waitFor { vm.words == words }
        assertEquals(BookSource.JUNIOR_IDIOMS, vm.book)
        // The progress-cursor line is expected to be absent after this choice.
        rule.onNodeWithText("当前进度游标", substring = true).assertDoesNotExist()
        rule.waitFor { await { PersistenceRepository(appContext).loadBook(StudySubject.CHINESE) } == BookSource.JUNIOR_IDIOMS }
    }

    @Test
    fun homesStartMakesTodaysPlanFromTheBookAndOpensTheDictation() {
        val vm = rule.launchApp().viewModel()
        rule.onNodeWithText("生成并开始").performScrollTo().performClick()
        rule.waitForText("今日听写")
        val plan = vm.todayPlan!!
        assertEquals(PlanSource.PLAN, plan.source)
        assertEquals(vm.settings.wordsPerDay, plan.words.size)
        // Plan indices run from 1 to n in plan order.
        assertEquals((1..plan.words.size).toList(), plan.words.map { it.index })
        assertTrue(plan.words.all { w -> vm.words.any { it.word == w.word && it.chinese == w.chinese } })
        // The list's size equals the size of its set, which proves no word appears twice.
        assertEquals(plan.words.size, plan.words.map { it.word }.toSet().size)
    }

    @Test
    fun thePlanButtonMergesAnotherPickAndMovesTheCursorInSequentialModeOnly() {
        val vm = rule.launchApp().viewModel()
        // Five words per day makes the two picks easy to count: 5 words, then 10 after merging.
        vm.updateSettings { it.copy(wordsPerDay = 5) }
        rule.onNodeWithText("计划").performClick()
        rule.onNodeWithText("顺序推进").performScrollTo().performClick()
        rule.onNodeWithText("生成今日计划").performScrollTo().performClick()
        rule.waitForText("计划已就绪 ✨（共 5 词）")
        rule.onNodeWithText("重新生成今日计划").performScrollTo().performClick()
        rule.waitForText("计划已就绪 ✨（共 10 词）")
        // In sequential mode the merged plan is exactly the book's first ten words in order, and
        // the cursor for PRIMARY_CHARS reaches 10.
        assertEquals(vm.words.take(10).map { it.word }, vm.todayPlan!!.words.map { it.word })
        assertEquals(mapOf("PRIMARY_CHARS" to 10), vm.cursors)

        vm.updateSettings { it.copy(pickMode = PickMode.RANDOM) }
        rule.onNodeWithText("重新生成今日计划").performScrollTo().performClick()
        // Random picks are added on top of the ten, so the test only waits for the plan to grow.
        rule.waitFor { vm.todayPlan!!.words.size > 10 }
        val words = vm.todayPlan!!.words.map { it.word }
        assertEquals(words.size, words.toSet().size)
        // Random mode leaves the cursor where sequential mode put it.
        assertEquals(mapOf("PRIMARY_CHARS" to 10), vm.cursors)
        // The cursor set on the plan tab is saved, so the sequential progress outlives a restart.
        rule.waitFor { await { PersistenceRepository(appContext).loadCursors(StudySubject.CHINESE) } == mapOf("PRIMARY_CHARS" to 10) }
    }
}
