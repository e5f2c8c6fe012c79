/*
 * Drives the dictation screen end to end under Robolectric, with its text-to-speech and
 * media-player shadows in place of real audio. Each UI test opens dictation through openDictation
 * with three words and a one-second interval, then advances time with pumpUntil, because reading
 * moves on only when both the Compose clock and the main looper run. The assertions check what the
 * engine spoke and the log and mistake book left in the view model. The last test instead checks
 * how TtsService chooses between a packed clip and a voice.
 */
package com.dravenex.app

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravenex.app.data.DictationMode
import com.dravenex.app.data.StudySubject
import com.dravenex.app.service.TtsService
import com.dravenex.app.viewmodel.AppViewModel
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class DictationTest {
    @get:Rule val rule = appComposeRule()

    /**
     * Returns the shadow of the most recently created TextToSpeech. After launchApp this is the
     * app's engine; in the last test it is the engine of the TtsService built there.
     */
    private fun engine(): ShadowTextToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // The host's part: time passes on Compose's clock and the main looper runs what was posted.
    private fun pumpUntil(what: String, compose: Boolean = true, done: () -> Boolean) {
        repeat(1000) {
            if (done()) return
            if (compose) rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(2)
        }
        fail("timed out waiting for $what")
    }

    @After
    fun settle() = clearStore()

    /**
     * Sets three words a day and a 1.0 s interval so runs stay short, then plans today's words.
     * The test calls the engine's init listener itself with SUCCESS so the app sees a ready engine
     * before reading starts, and only then taps through to the running screen.
     */
    private fun openDictation(mode: DictationMode): AppViewModel {
        val vm = rule.launchApp().viewModel()
        vm.updateSettings { it.copy(wordsPerDay = 3, intervalSec = 1.0, dictationMode = mode) }
        // Planned before the tap: under the unconfined test dispatcher 生成并开始 resumes off the main thread.
        vm.generateToday()
        rule.waitForText("开始今日听写")
        engine().onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.onNodeWithText("开始今日听写").performScrollTo().performClick()
        rule.waitForText("开始听写")
        rule.onNodeWithText("开始听写").performScrollTo().performClick()
        return vm
    }

    @Test
    fun listenRunReadsEveryWordThenLogsTheMarks() {
        val vm = openDictation(DictationMode.LISTEN)
        val plan = vm.todayPlan!!.words
        pumpUntil("all words read") { shown("全部读完，共 3 个") }
        // Each word is spoken repeatTimes times in plan order; with repeatTimes 2 the list reads
        // w0, w0, w1, w1, w2, w2.
        assertEquals(plan.flatMap { w -> List(vm.settings.repeatTimes) { w.word } }, engine().spokenTextList)
        assertEquals(Locale.CHINA, engine().currentLanguage)

        // Word 0 is marked right, word 1 wrong, and word 2 is left unmarked. The log counts the
        // unmarked word as wrong (3 total, 1 right, 2 wrong) but keeps its correct as null, and
        // both words 1 and 2 go to the mistake book.
        rule.onAllNodesWithText("✓")[0].performScrollTo().performClick()
        rule.onAllNodesWithText("✗")[1].performScrollTo().performClick()
        rule.onNodeWithText("完成").performScrollTo().performClick()
        rule.waitForText("今日概览")

        val log = vm.logs.single()
        assertEquals(listOf(3, 1, 2), listOf(log.total, log.correct, log.wrong))
        assertEquals(listOf(true, false, null), log.words.map { it.correct })
        assertEquals(setOf(plan[1].word, plan[2].word), vm.mistakeBook.map { it.word }.toSet())
    }

    @Test
    fun interactiveRunJudgesEachTypedAnswer() {
        val vm = openDictation(DictationMode.INTERACTIVE)
        val plan = vm.todayPlan!!.words
        // The answers are one exact, one wrong and one blank; unlike in the listen run, the blank
        // answer is judged false, not null.
        val answers = listOf(plan[0].word, "x", "")
        answers.forEachIndexed { i, answer ->
            pumpUntil("word ${i + 1} read") {
                // Waits until this word has been read for all its repeats and 提交 is enabled again,
                // so each answer is typed for the right word.
                engine().spokenTextList.size == (i + 1) * vm.settings.repeatTimes &&
                    rule.onAllNodes(hasText("提交") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
            }
            // A blank answer types nothing and submits the empty field.
            if (answer.isNotEmpty()) rule.onNode(hasSetTextAction()).performTextInput(answer)
            rule.onNodeWithText("提交").performScrollTo().performClick()
        }
        pumpUntil("the score") { shown("答对 1 / 3") }
        rule.onNodeWithText("完成").performScrollTo().performClick()
        pumpUntil("home") { shown("今日概览") }

        val log = vm.logs.single()
        assertEquals(listOf(3, 1, 2), listOf(log.total, log.correct, log.wrong))
        assertEquals(answers, log.words.map { it.userAnswer })
        // The judged answers are written back into today's plan as well, not only into the log.
        assertEquals(listOf(true, false, false), vm.todayPlan!!.words.map { it.correct })
        assertEquals(answers, vm.todayPlan!!.words.map { it.userAnswer })
        assertEquals(setOf(plan[1].word, plan[2].word), vm.mistakeBook.map { it.word }.toSet())
    }

    @Test
    fun leavingWhileReadingStopsTheVoiceAndLogsNothing() {
        val vm = openDictation(DictationMode.LISTEN)
        pumpUntil("first word read") { engine().spokenTextList.size == 1 }
        // Freezing the clock means nothing can advance before the check, so isStopped shows that
        // the back tap itself stopped the voice.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("返回").performClick()
        assertTrue("stopped before the screen goes", engine().isStopped)
        rule.mainClock.autoAdvance = true
        rule.waitForText("今日概览")
        // A further 5 s of Compose time (50 rounds of 100 ms) with no second word spoken shows
        // that the run really ended.
        repeat(50) { rule.mainClock.advanceTimeBy(100); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(1, engine().spokenTextList.size)
        assertTrue(vm.logs.isEmpty())
    }

    @Test
    fun planWithoutWordsShowsNoticeAndWayBack() {
        val vm = openDictation(DictationMode.LISTEN)
        // Replacing the plan with an empty photo task while the screen is open switches it to the
        // no-words notice, whose own 返回 button leads home.
        rule.runOnIdle { vm.setPhotoTask(emptyList()) }
        rule.waitForText("今日暂无听写词条")
        rule.onNodeWithText("返回").performScrollTo().performClick()
        rule.waitForText("今日概览")
    }

    @Test
    fun packedEnglishWordPlaysItsClipOthersGoToTheBestVoice() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every MediaPlayer created is collected, and each one reports a 200 ms clip that prepares
        // at once, so a clip can start and finish while the looper is pumped.
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        fun voice(name: String, locale: Locale, quality: Int, latency: Int, network: Boolean) =
            ShadowTextToSpeech.addVoice(Voice(name, locale, quality, latency, network, emptySet()))
        // The English voices vary in quality, latency and network use. The test expects en-best,
        // passing over a top-quality network voice, a slower voice of equal quality and a
        // low-quality voice.
        voice("en-net", Locale.US, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_VERY_LOW, true)
        voice("en-slow", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_HIGH, false)
        voice("en-best", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false)
        voice("en-poor", Locale.US, Voice.QUALITY_LOW, Voice.LATENCY_VERY_LOW, false)
        voice("zh", Locale.CHINA, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_VERY_LOW, false)
        // No app is launched here, and the subject is set to ENGLISH before init success is
        // reported to the engine.
        val service = TtsService(appContext).apply { subject = StudySubject.ENGLISH }
        engine().onInitListener.onInit(TextToSpeech.SUCCESS)
        // speak suspends, so each call runs in a main-dispatcher job that pumpUntil drives to
        // completion without touching the Compose clock.
        val main = CoroutineScope(Dispatchers.Main)

        val apple = main.launch { service.speak("apple") }
        pumpUntil("clip started", compose = false) { players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        // While apple's clip plays, the engine has spoken nothing.
        assertTrue(engine().spokenTextList.isEmpty())
        pumpUntil("clip done", compose = false) { apple.isCompleted }

        val zebra = main.launch { service.speak("zebra") }
        pumpUntil("zebra spoken", compose = false) { zebra.isCompleted }
        assertEquals(listOf("zebra"), engine().spokenTextList)
        // zebra gets no clip, so there is still only the one player, and the engine speaks it in
        // US English with en-best.
        assertEquals(1, players.size)
        assertEquals(Locale.US, engine().currentLanguage)
        assertEquals("en-best", engine().currentVoice.name)
    }
}
