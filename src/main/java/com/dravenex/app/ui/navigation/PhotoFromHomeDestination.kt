/*
 * Puts PhotoScreen on the photo_from_home route pushed from Home.
 */
package com.dravenex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dravenex.app.ui.screens.PhotoScreen
import com.dravenex.app.viewmodel.AppViewModel

internal class PhotoFromHomeDestination(private val viewModel: AppViewModel, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Unlike the Photo tab this route has no bottom bar, so it gets onBack; starting pushes
        // dictation over it.
        PhotoScreen(
            viewModel = viewModel,
            onStart = { navController.navigate("dictation") },
            onBack = { navController.popBackStack() }
        )
    }
}
