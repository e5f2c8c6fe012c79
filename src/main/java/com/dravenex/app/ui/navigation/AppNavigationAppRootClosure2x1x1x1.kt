package com.dravenex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dravenex.app.ui.screens.HomeScreen
import com.dravenex.app.viewmodel.AppViewModel

internal class AppNavigationAppRootClosure2x1x1x1(private val viewModel: AppViewModel, private val navController: NavHostController) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(p0: AnimatedContentScope, p1: NavBackStackEntry) {
        HomeScreen(
            viewModel = viewModel,
            onStart = { navController.navigate("dictation") },
            onSettingsClick = { navController.navigate("settings") },
            onPlanClick = { navController.navigate("plan_from_home") },
            onPhotoClick = { navController.navigate("photo_from_home") },
            onLogsClick = { navController.navigate("mistake_book") }
        )
    }
}
