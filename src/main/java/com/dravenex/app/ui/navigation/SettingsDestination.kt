/*
 * Hooks SettingsScreen onto the settings route, which Home pushes.
 */
package com.dravenex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dravenex.app.ui.screens.SettingsScreen
import com.dravenex.app.viewmodel.AppViewModel

// Content of the settings destination; going back pops the back stack.
internal class SettingsDestination(
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
) {
    /**
     * scope and entry are not used.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The screen shares the view model whose settings MainActivity and DictationScreen read.
        SettingsScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
        )
    }
}
