/*
 * Draws the theme picker as a list of rounded rows, one per ColorTheme entry, styled like the
 * dictation-mode cards on the settings screen. The object is built with the view model and a
 * palette and is then invoked as a composable function. Each invoke reads the current colorTheme
 * afresh, and a tap hands the chosen theme to applyTheme rather than to updateSettings.
 */
package com.dravenex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dravenex.app.data.ColorTheme
import com.dravenex.app.ui.components.SectionTitle
import com.dravenex.app.ui.theme.ThemePalette
import com.dravenex.app.viewmodel.AppViewModel

// Theme section of the settings screen: one selectable row per color theme.
internal class SettingsThemeSection(
    private val viewModel: AppViewModel,
    private val palette: ThemePalette
) : @Composable () -> Unit {
    /**
     * Because the class implements a composable function type, callers build it and call it with
     * (), as SettingsScreen does inside a GlassCard.
     */
    @Composable
    override fun invoke() {
        SectionTitle("主题")
        Spacer(Modifier.height(12.dp))
        ColorTheme.entries.forEach { theme ->
            val selected = viewModel.settings.colorTheme == theme
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (selected) palette.brandSoft else Color(0xFFF7F8F9))
                    .border(1.dp, if (selected) palette.brand.copy(alpha = 0.4f) else Color.Black.copy(alpha = 0.06f), RoundedCornerShape(14.dp))
                    .clickable { viewModel.applyTheme(theme) }
                    .padding(14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(theme.title, color = palette.ink, fontWeight = FontWeight.SemiBold)
                // Only the row equal to the stored theme gets the check mark; the title keeps the
                // same ink color either way, unlike on the mode cards.
                if (selected) {
                    Text("✓", color = palette.brand, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
