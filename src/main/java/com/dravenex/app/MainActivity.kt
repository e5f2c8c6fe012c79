/*
 * Starts the app: builds one AppViewModel over a PersistenceRepository, wraps the UI in the theme
 * picked by the view model's colour setting, and shows the splash screen until it calls back, then
 * the navigation root.
 */
package com.dravenex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dravenex.app.data.PersistenceRepository
import com.dravenex.app.ui.navigation.AppRoot
import com.dravenex.app.ui.screens.SplashScreen
import com.dravenex.app.ui.theme.DraveNexTheme
import com.dravenex.app.viewmodel.AppViewModel

class MainActivity : ComponentActivity() {
    /**
     * The viewModels delegate keeps this instance across configuration changes; the factory is
     * needed because the constructor takes arguments.
     */
    private val viewModel: AppViewModel by viewModels {
        viewModelFactory {
            initializer { AppViewModel(PersistenceRepository(applicationContext), applicationContext) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DraveNexTheme(viewModel.settings.colorTheme) {
                // Saved, so a recreated activity goes straight back to the app.
                var showSplash by rememberSaveable { mutableStateOf(true) }
                // Every screen under AppRoot gets this same view model.
                if (showSplash) SplashScreen(onFinished = { showSplash = false }) else AppRoot(viewModel)
            }
        }
    }
}
