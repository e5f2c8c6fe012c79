package com.dravenex.app.ui.theme

import androidx.compose.runtime.Composable

/**
 * Reads LocalAppPalette, so it must be called during composition; outside DraveNexTheme it yields
 * CORAL.
 */
object AppTheme {
    val palette: ThemePalette
        @Composable
        get() = LocalAppPalette.current
}
