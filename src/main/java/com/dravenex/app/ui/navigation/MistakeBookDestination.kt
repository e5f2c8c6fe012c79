/*
 * Hooks MistakeBookScreen onto the mistake_book route pushed from Home.
 */
package com.dravenex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dravenex.app.ui.screens.MistakeBookScreen
import com.dravenex.app.viewmodel.AppViewModel

// Content of the mistake book destination; it can go back or open dictation.
internal class MistakeBookDestination(
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
) {
    /**
     * scope and entry are passed by AppRoot and not used.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Dictation is pushed over this screen, so leaving it pops back here rather than to Home.
        MistakeBookScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onStartDictation = { navController.navigate("dictation") },
        )
    }
}
