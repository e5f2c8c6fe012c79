package com.dravenex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.dravenex.app.ui.screens.PlanScreen
import com.dravenex.app.viewmodel.AppViewModel

internal class AppNavigationAppRootClosure2x1x1x2(private val viewModel: AppViewModel) {
    @Composable
    operator fun invoke(p0: AnimatedContentScope, p1: NavBackStackEntry) {
        PlanScreen(viewModel = viewModel)
    }
}
