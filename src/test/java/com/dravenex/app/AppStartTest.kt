/*
 * Launches the app on an empty store and checks that Home shows the app title, the default book
 * and its word count. It then prints every screen text and saves a PNG of the window.
 */
package com.dravenex.app

import android.graphics.Bitmap
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravenex.app.data.BookSource
import com.dravenex.app.data.DictionaryService
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The start: also the README's start command, which prints the screen and writes its picture. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val rule = appComposeRule()

    @After
    fun settle() = clearStore()

    @Test
    fun startShowsHomeWithTheDefaultBook() {
        val scenario = rule.launchApp()
        // The expected count comes from loading the same book directly, so the assertion holds
        // whatever that book contains.
        val size = DictionaryService.load(appContext, BookSource.PRIMARY_CHARS).size
        rule.onNodeWithText("听写助手").assertExists()
        rule.onNodeWithText("小学·字").assertExists()
        rule.onNodeWithText("词库共 $size 词").assertExists()

        println(rule.screenTexts().joinToString("\n", "== 听写助手 home screen ==\n"))
        // The path is relative to the test's working directory.
        val shot = File("target/start.png")
        shot.outputStream().use { scenario.drawScreen().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${shot.absolutePath}")
    }
}
