/*
 * Checks that PersistenceRepository keeps each subject's data under its own keys, returns it
 * through a new instance, and falls back to defaults on values it cannot parse. The first two
 * tests call the repository directly inside runBlocking. The last test drives the app, restarts it
 * on the kept store and checks the choices made in the UI. The store is cleared before and after
 * each test because the direct tests launch no app and still need an empty store.
 */
package com.dravenex.app.data

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravenex.app.appContext
import com.dravenex.app.clearStore
import com.dravenex.app.await
import com.dravenex.app.launchApp
import com.dravenex.app.viewModel
import com.dravenex.app.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PersistenceRepositoryTest {
    /**
     * These fixtures are saved and then compared by equality, so every field has to round-trip
     * unchanged.
     */
    private val plan = DailyPlan(
        date = DateUtils.todayKey(), bookId = "GAOKAO", bookName = "高考词汇", source = PlanSource.PLAN,
        words = listOf(PlanWord(1, "abandon", "放弃")),
    )
    private val log = DictationLog(
        id = "l1", date = "2026-12-01", bookName = "高考词汇", source = PlanSource.PLAN, total = 1, correct = 0,
        wrong = 1, durationSec = 9, mode = DictationMode.INTERACTIVE, words = listOf(LogWord("abandon", "放弃", false, "abandom")),
    )

    /**
     * The rule starts no activity itself; only the last test launches the app, through the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before
    fun setUp() = clearStore()

    @After
    fun settle() = clearStore()

    @Test
    fun aNewRepositoryGivesBackEachSubjectsOwnData() = runBlocking {
        val repo = PersistenceRepository(appContext)
        val english = StudySubject.ENGLISH
        repo.saveSubject(english)
        repo.saveBook(english, BookSource.GAOKAO)
        repo.saveSettings(english, AppSettings(wordsPerDay = 30, colorTheme = ColorTheme.CREAM))
        repo.saveCursors(english, mapOf("GAOKAO" to 12))
        repo.saveTodayPlan(english, plan)
        repo.saveLogs(english, listOf(log))
        repo.saveMistakeBook(english, listOf(MistakeWord("abandon", "放弃", wrongCount = 2, updatedAt = 5)))
        repo.saveBook(StudySubject.CHINESE, BookSource.SENIOR_IDIOMS)

        // A second instance shows the values come from the store, not from fields of the first
        // instance.
        val again = PersistenceRepository(appContext)
        assertEquals(english, again.loadSubject())
        assertEquals(BookSource.GAOKAO, again.loadBook(english))
        assertEquals(AppSettings(wordsPerDay = 30, colorTheme = ColorTheme.CREAM), again.loadSettings(english))
        assertEquals(mapOf("GAOKAO" to 12), again.loadCursors(english))
        assertEquals(plan, again.loadTodayPlan(english))
        assertEquals(listOf(log), again.loadLogs(english))
        assertEquals(listOf(MistakeWord("abandon", "放弃", wrongCount = 2, updatedAt = 5)), again.loadMistakeBook(english))

        // The other subject keeps its own book and nothing of English's; unsaved settings are its defaults.
        val chinese = StudySubject.CHINESE
        assertEquals(BookSource.SENIOR_IDIOMS, again.loadBook(chinese))
        // Chinese settings were never saved, yet the expected value carries CREAM along with its
        // own 0.42 rate.
        assertEquals(AppSettings(speechRate = 0.42f, colorTheme = ColorTheme.CREAM), again.loadSettings(chinese))
        assertEquals(emptyMap<String, Int>(), again.loadCursors(chinese))
        assertNull(again.loadTodayPlan(chinese))
        assertEquals(emptyList<DictationLog>(), again.loadLogs(chinese))
        assertEquals(emptyList<MistakeWord>(), again.loadMistakeBook(chinese))

        // Saving null removes the plan, and a third instance finds none.
        again.saveTodayPlan(english, null)
        assertNull(PersistenceRepository(appContext).loadTodayPlan(english))
    }

    @Test
    fun unreadableStoredValuesFallBack() = runBlocking {
        // Per-subject keys let the test plant bad values exactly where the repository reads them.
        val keys = PersistenceKeys(StudySubject.ENGLISH)
        appContext.dataStore.edit {
            // An unknown subject name falls back to CHINESE.
            it[PersistenceRepository.GlobalKeys.subject] = "MATHS"
            it[keys.settings] = "{not json"
            // A JSON array sits where a plan object belongs, and an object sits where a list of
            // logs belongs. Each falls back, giving no plan and no logs.
            it[keys.todayPlan] = "[]"
            it[keys.logs] = "{}"
            it[keys.bookId] = BookSource.PRIMARY_WORDS.name
        }
        val repo = PersistenceRepository(appContext)
        assertEquals(StudySubject.CHINESE, repo.loadSubject())
        // Broken settings JSON gives the English defaults, shown here as a 0.48 rate.
        assertEquals(AppSettings(speechRate = 0.48f), repo.loadSettings(StudySubject.ENGLISH))
        assertNull(repo.loadTodayPlan(StudySubject.ENGLISH))
        assertEquals(emptyList<DictationLog>(), repo.loadLogs(StudySubject.ENGLISH))
        // A book of the other subject gives this subject's default.
        assertEquals(BookSource.JUNIOR, repo.loadBook(StudySubject.ENGLISH))
    }

    @Test
    fun subjectBookAndSettingChosenInTheAppOutliveARestart() {
        val scenario = rule.launchApp()
        // Tapping the current subject's chip and then the English one switches the subject from
        // the UI.
        rule.onNodeWithText("语文").performClick()
        rule.onNodeWithText("英语").performClick()
        rule.waitForText("初中词汇")
        // The first "+" on the home steppers raises the repeats, and the restart expects 3.
        rule.onAllNodesWithText("+")[0].performScrollTo().performClick()
        rule.onNodeWithText("计划").performClick()
        rule.onNodeWithText("高考词汇").performScrollTo().performClick()
        // An empty edit queued behind the app's own ends once they are written.
        await { appContext.dataStore.edit { } }
        scenario.close()

        val vm = rule.launchApp(keepStore = true).viewModel()
        rule.waitForText("高考词汇")
        // The subject and the stepped value must both come back after the restart.
        assertEquals(StudySubject.ENGLISH to 3, vm.subject to vm.settings.repeatTimes)
        rule.onNodeWithText("3遍").assertExists()
    }
}
