/*
 * Puts LogsScreen on the Logs tab; it gets the view model only, and the bottom bar is its way out.
 */
package com.dravenex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.dravenex.app.ui.screens.LogsScreen
import com.dravenex.app.viewmodel.AppViewModel

internal class LogsDestination(private val viewModel: AppViewModel) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LogsScreen(viewModel = viewModel)
    }
}
