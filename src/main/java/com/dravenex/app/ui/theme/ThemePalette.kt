/*
 * Holds the fifteen colors one theme draws from and maps each ColorTheme value to one fixed set of
 * them. Callers pass a theme to paletteFor and read named roles such as brand, ink or panel from
 * the result.
 */
package com.dravenex.app.ui.theme

import androidx.compose.ui.graphics.Color
import com.dravenex.app.data.ColorTheme

/** Palette for each color theme: coral and cream. */
data class ThemePalette(
    val brand: Color,
    val brandDeep: Color,
    val brandSoft: Color,
    val ink: Color,
    val inkMuted: Color,
    val ok: Color,
    val bad: Color,
    val warm: Color,
    val voidBg: Color,
    val panel: Color,
    val gradientTop: Color,
    val gradientBottom: Color,
    val bloomA: Color,
    val bloomB: Color,
    val bloomC: Color,
)

/**
 * With no else branch, this when must cover every ColorTheme value, so a new value won't compile
 * until it gets a palette here. Each call builds a new instance that, as a data class, equals
 * earlier ones for that theme.
 */
fun paletteFor(theme: ColorTheme): ThemePalette = when (theme) {
    ColorTheme.CORAL -> ThemePalette(
        brand = Color(0xFFED6B52),
        brandDeep = Color(0xFFC74D3D),
        brandSoft = Color(0xFFFFF0E8),
        ink = Color(0xFF292B30),
        inkMuted = Color(0xFF7A808A),
        ok = Color(0xFF389E73),
        bad = Color(0xFFDB484D),
        warm = Color(0xFFEB9E33),
        voidBg = Color(0xFFFAF5F2),
        panel = Color.White,
        gradientTop = Color(0xFFFA8C6B),
        gradientBottom = Color(0xFFE65C4D),
        bloomA = Color(0xFFFFD1B8),
        bloomB = Color(0xFFE6EBFA),
        bloomC = Color(0xFFFFE6DC),
    )
    /**
     * Fills the same fifteen roles as CORAL, with the same white panel, so code reading any field
     * works under either theme.
     */
    ColorTheme.CREAM -> ThemePalette(
        brand = Color(0xFFE8876A),
        brandDeep = Color(0xFFBF6048),
        brandSoft = Color(0xFFFFF6EE),
        ink = Color(0xFF2A2420),
        inkMuted = Color(0xFF857870),
        ok = Color(0xFF3D9470),
        bad = Color(0xFFD65550),
        warm = Color(0xFFE0A040),
        voidBg = Color(0xFFFFFBF7),
        panel = Color.White,
        gradientTop = Color(0xFFF5A882),
        gradientBottom = Color(0xFFE07058),
        bloomA = Color(0xFFFFE8D6),
        bloomB = Color(0xFFF5EDE6),
        bloomC = Color(0xFFFFEFE4),
    )
}
