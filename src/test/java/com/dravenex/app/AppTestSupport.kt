package com.dravenex.app

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dravenex.app.data.dataStore
import com.dravenex.app.viewmodel.AppViewModel
import kotlinx.coroutines.runBlocking

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** The store is one per process, so each test starts by emptying it. */
fun clearStore() = runBlocking { appContext.dataStore.edit { it.clear() } }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Starts the app on an empty store and waits past the splash for Home. */
fun ComposeTestRule.launchApp(): ActivityScenario<MainActivity> {
    clearStore()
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
