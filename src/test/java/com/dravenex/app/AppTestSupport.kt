package com.dravenex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dravenex.app.data.dataStore
import com.dravenex.app.viewmodel.AppViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Runs a suspending call off the main thread and keeps the main looper going until it ends: the
 * store runs each edit on its caller's thread, so a blocked main thread, or a test that ends with an
 * app edit waiting for the main looper (which the next test starts afresh), stalls every later edit.
 */
fun <T> await(block: suspend () -> T): T {
    val result = GlobalScope.async(Dispatchers.IO) { block() }
    while (!result.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return runBlocking { result.await() }
}

/**
 * The store is one per process: each test starts by emptying it, and ends by letting its edits
 * finish. An app edit may start the next one as it ends (a log, then the mistake book): three rounds.
 */
fun clearStore() = repeat(3) {
    await { appContext.dataStore.edit { it.clear() } }
}

/** Each UI test's rule: the screens' coroutines resume on the main thread, as in the app. */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(MainLooperTestDispatcher())

/** waitUntil that also runs the main looper, where the store finishes the app's edits (see await). */
fun ComposeTestRule.waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) = waitUntil(timeoutMillis) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
    waitFor(timeoutMillis) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Starts the app (on an empty store unless told to keep it) and waits past the splash for Home. */
fun ComposeTestRule.launchApp(keepStore: Boolean = false): ActivityScenario<MainActivity> {
    if (!keepStore) clearStore()
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    waitForText("今日概览")
    waitForText("词库共", substring = true)
    return scenario
}

fun ActivityScenario<MainActivity>.viewModel(): AppViewModel {
    lateinit var vm: AppViewModel
    onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
    return vm
}

/** Every text on the screen, in tree order. */
fun ComposeTestRule.screenTexts(): List<String> {
    fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { collect(it) }
    return collect(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

/** The window drawn into a bitmap (needs the native graphics mode): captureToImage gets no frame here. */
fun ActivityScenario<MainActivity>.drawScreen(): Bitmap {
    lateinit var bitmap: Bitmap
    onActivity { activity ->
        val view = activity.window.decorView
        bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
    }
    return bitmap
}
