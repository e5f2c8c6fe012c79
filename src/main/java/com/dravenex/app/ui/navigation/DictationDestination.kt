/*
 * Puts DictationScreen on the dictation route, whose back action pops it to return to the screen
 * that pushed it.
 */
package com.dravenex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dravenex.app.ui.screens.DictationScreen
import com.dravenex.app.viewmodel.AppViewModel

internal class DictationDestination(private val viewModel: AppViewModel, private val navController: NavHostController) {
    /**
     * scope and entry fit the NavHost content lambda and are not used.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        DictationScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() }
        )
    }
}
