package com.dravenex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dravenex.app.ui.screens.PlanScreen
import com.dravenex.app.viewmodel.AppViewModel

internal class AppNavigationAppRootClosure2x1x1x5(private val viewModel: AppViewModel, private val navController: NavHostController) {
    @Composable
    operator fun invoke(p0: AnimatedContentScope, p1: NavBackStackEntry) {
        PlanScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() }
        )
    }
}
