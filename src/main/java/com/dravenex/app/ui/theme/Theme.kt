/*
 * Builds the app theme from a ColorTheme. The selected palette is mapped onto a Material 3 light
 * color scheme and also provided through LocalAppPalette, so content can read either MaterialTheme
 * colors or the full palette.
 */
package com.dravenex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import com.dravenex.app.data.ColorTheme

/**
 * This is a static composition local that defaults to CORAL. Changing the provided value
 * recomposes the whole subtree, not only the composables that read it.
 */
val LocalAppPalette = staticCompositionLocalOf { paletteFor(ColorTheme.CORAL) }

@Composable
fun DraveNexTheme(
    themeId: ColorTheme = ColorTheme.CORAL,
    content: @Composable () -> Unit,
) {
    val palette = paletteFor(themeId)
    val colorScheme = lightColorScheme(
        primary = palette.brand,
        onPrimary = palette.panel,
        primaryContainer = palette.brandSoft,
        onPrimaryContainer = palette.brandDeep,
        secondary = palette.warm,
        background = palette.voidBg,
        onBackground = palette.ink,
        surface = palette.panel,
        onSurface = palette.ink,
        error = palette.bad,
    )
    CompositionLocalProvider(LocalAppPalette provides palette) {
        MaterialTheme(
            colorScheme = colorScheme,
            content = content,
        )
    }
}
