/*
 * Lays out the app frame: a Scaffold with a bottom bar of four tabs over a NavHost that maps each
 * route to a destination class, which draws its screen with the shared view model. The current
 * back stack entry is watched as state, so the bar shows only while a tab route is on top and
 * marks that tab. Routes pushed from other screens draw no bar and are left through their own back
 * actions.
 */
package com.dravenex.app.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dravenex.app.ui.theme.AppTheme
import com.dravenex.app.viewmodel.AppViewModel

/**
 * Sets the order of the bar's items; each route here must also be registered in the NavHost.
 */
private val tabs = listOf(TabRoute.Home, TabRoute.Logs, TabRoute.Photo, TabRoute.Plan)

/** The app's frame: the four tabs as a bottom bar, shown on tab routes only, over one NavHost. */
@Composable
fun AppRoot(viewModel: AppViewModel) {
    val navController = rememberNavController()
    // Changes on every navigation, which recomposes the bar; route is null until the first entry,
    // and then the bar is hidden.
    val entry by navController.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    Scaffold(
        containerColor = AppTheme.palette.voidBg,
        bottomBar = {
            if (tabs.any { it.route == route }) {
                NavigationBar(containerColor = AppTheme.palette.panel) {
                    tabs.forEach { tab ->
                        NavigationBarItem(
                            selected = route == tab.route,
                            onClick = {
                                navController.navigate(tab.route) {
                                    // Pops back to the start route, so tabs never pile up on the
                                    // back stack, and saves the popped tabs' state for
                                    // restoreState to bring back on return.
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    // A tap on the current tab doesn't push a second copy of it.
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        NavHost(navController, startDestination = TabRoute.Home.route, modifier = Modifier.padding(padding)) {
            // A destination object is made on each composition of its entry; its constructor
            // arguments decide which navigation callbacks its screen gets.
            composable(TabRoute.Home.route) { HomeDestination(viewModel, navController)(this, it) }
            composable(TabRoute.Plan.route) { PlanTabDestination(viewModel)(this, it) }
            composable(TabRoute.Photo.route) { PhotoTabDestination(viewModel, navController)(this, it) }
            composable(TabRoute.Logs.route) { LogsDestination(viewModel)(this, it) }
            composable("plan_from_home") { PlanFromHomeDestination(viewModel, navController)(this, it) }
            composable("photo_from_home") { PhotoFromHomeDestination(viewModel, navController)(this, it) }
            composable("dictation") { DictationDestination(viewModel, navController)(this, it) }
            composable("settings") { SettingsDestination(viewModel, navController)(this, it) }
            composable("mistake_book") { MistakeBookDestination(viewModel, navController)(this, it) }
        }
    }
}
