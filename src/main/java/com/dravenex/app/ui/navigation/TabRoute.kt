/*
 * Defines the app's navigation tabs as objects of a sealed class, each pairing a route string with
 * a display label and a filled Material icon.
 */
package com.dravenex.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each tab's route, label and icon are fixed when its object is constructed, so they never change
 * at runtime.
 */
sealed class TabRoute(val route: String, val label: String, val icon: ImageVector) {
    data object Home : TabRoute("home", "首页", Icons.Filled.Home)
    data object Logs : TabRoute("logs", "日志", Icons.Filled.ListAlt)
    data object Photo : TabRoute("photo", "拍照", Icons.Filled.CameraAlt)
    data object Plan : TabRoute("plan", "计划", Icons.Filled.CalendarMonth)
}
