/*
 * Puts HomeScreen on the Home tab and turns each of its callbacks into a push of a route
 * registered in AppRoot.
 */
package com.dravenex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dravenex.app.ui.screens.HomeScreen
import com.dravenex.app.viewmodel.AppViewModel

internal class HomeDestination(private val viewModel: AppViewModel, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each pushed route is drawn without the bottom bar, on top of Home, so popping it returns
        // here.
        HomeScreen(
            viewModel = viewModel,
            onNavigateDictation = { navController.navigate("dictation") },
            onNavigateSettings = { navController.navigate("settings") },
            onNavigatePlan = { navController.navigate("plan_from_home") },
            onNavigatePhoto = { navController.navigate("photo_from_home") },
            onNavigateMistakeBook = { navController.navigate("mistake_book") }
        )
    }
}
