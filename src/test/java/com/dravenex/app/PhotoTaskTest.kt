/*
 * Drives the photo screen end to end. A picture reaches the app either through the camera intent
 * or through the gallery picker, and Robolectric shadows answer both. Each test then waits for OCR
 * to finish, confirms the detected entries and checks the plan that results for today. Native
 * graphics mode makes Canvas drawing and PNG compression produce real pixels, which the OCR needs.
 * Every test launches the app through the shared rule, and the store is cleared afterwards so that
 * a saved plan, subject or book does not carry into the next test.
 */
package com.dravenex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravenex.app.data.BookSource
import com.dravenex.app.data.DictionaryService
import com.dravenex.app.data.PersistenceRepository
import com.dravenex.app.data.PlanSource
import com.dravenex.app.data.StudySubject
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Issues 6 and 11: a picture of a word list becomes today's dictation through the photo screen. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTaskTest {
    @get:Rule val rule = appComposeRule()

    @After
    fun settle() = clearStore()

    /** OCR runs tesseract, up to three times when it finds fewer than five boxes. */
    private fun waitLong(text: String) = rule.waitForText(text, timeoutMillis = 30_000)

    /** Answers the GetContent picker that 从相册选择 launches with [file]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, file: File) {
        rule.onNodeWithText("从相册选择").performClick()
        // Lets the click's launch finish before the shadow is asked for the next activity started
        // for a result.
        rule.waitForIdle()
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            assertEquals("image/*", started.intent.type)
            // The picker hands back a file Uri, so the image must already exist on disk when the
            // result is delivered.
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** Answers the TakePicture camera that 拍照 launches: writes [picture] where the app asked for it. */
    private fun takePicture(scenario: ActivityScenario<MainActivity>, picture: Bitmap) {
        // Matching the Button role as well as the text means only the capture button is clicked,
        // not another node with the same text.
        rule.onNode(hasText("拍照") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        rule.waitForIdle()
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
            @Suppress("DEPRECATION")
            val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // The picture is written to cacheDir/photos under the output Uri's last segment, so
            // this relies on the app's capture Uri pointing into that folder.
            val file = File(File(it.cacheDir, "photos"), output.lastPathSegment!!)
            file.outputStream().use { out -> picture.compress(Bitmap.CompressFormat.PNG, 100, out) }
            // TakePicture reads only the result code, so an empty Intent is enough once the image
            // is in place.
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        }
    }

    /** A printed list: one numbered line a word, black on white. */
    private fun wordList(words: List<String>): Bitmap {
        // The height grows by 110 px per line plus a 120 px margin. Six words give 900×780, and
        // the last baseline at 140 + 110 × 5 = 690 leaves room below it.
        val bitmap = Bitmap.createBitmap(900, 120 + 110 * words.size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 64f }
        // Each line is prefixed "1.", "2." and so on, so the number has to be stripped before the
        // heads can match.
        words.forEachIndexed { i, word -> canvas.drawText("${i + 1}. $word", 80f, 140f + 110 * i, paint) }
        return bitmap
    }

    @Test
    fun photoOfChineseWordListBecomesPhotoDictation() {
        val scenario = rule.launchApp()
        val vm = scenario.viewModel()
        assertEquals(StudySubject.CHINESE, vm.subject)
        rule.runOnIdle { vm.switchBook(BookSource.PRIMARY_WORDS) }
        val book = DictionaryService.load(appContext, BookSource.PRIMARY_WORDS)
        // Waits until the switched book is live, so recognized words are matched against it and
        // the expected meanings come from the same list.
        rule.waitFor { vm.words == book }

        rule.onNodeWithText("拍照").performClick()
        rule.waitForText("拍照识词")
        val heads = listOf("春天", "朋友", "美丽", "快乐", "认真", "故乡")
        takePicture(scenario, wordList(heads))

        // The status line counts six selected out of six detected. The 30 s timeout covers
        // repeated OCR passes.
        waitLong("已选 6 · 检出 6")
        rule.onNodeWithText("确认 6 个词条").performClick()

        rule.waitForText("今日听写")
        val plan = vm.todayPlan!!
        assertEquals(PlanSource.PHOTO, plan.source)
        assertEquals(heads, plan.words.map { it.word })
        // Meanings are looked up in the book by headword, so each photo entry takes the book's
        // Chinese.
        assertEquals(heads.map { h -> book.first { it.word == h }.chinese }, plan.words.map { it.chinese })
        // Indices follow the photo's order starting at 1, not the words' positions in the book.
        assertEquals(listOf(1, 2, 3, 4, 5, 6), plan.words.map { it.index })
        // The plan is saved asynchronously, so the stored copy is polled until it equals the one
        // in memory.
        rule.waitFor { await { PersistenceRepository(appContext).loadTodayPlan(StudySubject.CHINESE) } == plan }
    }

    /** English headwords and phrases, from the gallery. */
    @Test
    fun pictureOfEnglishWordListBecomesPhotoDictation() {
        val scenario = rule.launchApp()
        val vm = scenario.viewModel()
        rule.runOnIdle { vm.switchSubject(StudySubject.ENGLISH) }
        rule.waitForText("初中词汇")
        // Waiting for apple confirms the English book has loaded before the photo is matched
        // against it.
        rule.waitFor { vm.words.any { it.word == "apple" } }

        rule.onNodeWithText("拍照").performClick()
        rule.waitForText("拍照识词")
        val file = File(appContext.cacheDir, "word-list.png")
        // The resource is copied to a real file because the picker result carries a file Uri.
        javaClass.getResourceAsStream("/photo/word-list.png")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        pick(scenario, file)

        waitLong("已选 5 · 检出 5")
        val heads = listOf("apple", "teacher", "library", "weather", "give up")
        // The phrase "give up" must come through as one entry, not as two boxes.
        heads.forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("确认 5 个词条").performClick()

        rule.waitForText("今日听写")
        val plan = vm.todayPlan!!
        assertEquals(heads, plan.words.map { it.word })
        assertEquals(listOf("苹果", "教师；老师", "图书馆", "天气", "放弃"), plan.words.map { it.chinese })
    }

    @Test
    fun unreadableImageStaysOnPickingPageWithItsMessage() {
        val scenario = rule.launchApp()
        // Enters the photo screen through the home card, which has to be scrolled into view first.
        rule.onNodeWithText("拍照生成任务").performScrollTo().performClick()
        rule.waitForText("拍照识词")
        // Seeded random bytes are not a decodable image, and the fixed seed keeps the run
        // repeatable.
        val file = File(appContext.cacheDir, "noise.png").apply { writeBytes(kotlin.random.Random(6).nextBytes(4096)) }
        pick(scenario, file)

        waitLong("无法读取图片")
        // The picking page stays on screen, with no progress text and no plan created.
        rule.onNodeWithText("从相册选择").assertExists()
        rule.onNodeWithText("正在识别，请稍候…").assertDoesNotExist()
        assertEquals(null, scenario.viewModel().todayPlan)
    }
}
