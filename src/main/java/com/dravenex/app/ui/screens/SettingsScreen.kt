/*
 * Lays out the settings page for the current subject as stacked cards: theme, dictation mode,
 * reading speed with the meaning switch, and a reset button. The screen holds no state of its own.
 * Every control reads viewModel.settings and writes back through updateSettings with a copy that
 * changes one field. The exceptions are the theme card, which SettingsThemeSection handles through
 * applyTheme, and the reset button, which calls resetSettings. Because settings is read into a
 * local at the top, a change shows only once the view model's new settings cause a recomposition.
 */
package com.dravenex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravenex.app.data.DictationMode
import com.dravenex.app.ui.components.GlassCard
import com.dravenex.app.ui.components.PageHeader
import com.dravenex.app.ui.components.SecondaryButton
import com.dravenex.app.ui.components.SectionTitle
import com.dravenex.app.ui.components.SettingStepperRow
import com.dravenex.app.ui.theme.AppTheme
import com.dravenex.app.viewmodel.AppViewModel
import kotlin.math.roundToInt

/** 设置：主题、听写模式、语速、释义显示；每项改动按当前科目保存并立即生效。 */
@Composable
fun SettingsScreen(viewModel: AppViewModel, onBack: () -> Unit) {
    val p = AppTheme.palette
    val settings = viewModel.settings

    Box(Modifier.fillMaxSize().background(p.voidBg)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            PageHeader("设置", "${viewModel.subject.title} · 主题、模式与朗读", onBack)

            // A new SettingsThemeSection is built on each recomposition and invoked at once; as a
            // plain object it carries nothing from one recomposition to the next.
            GlassCard { SettingsThemeSection(viewModel, p)() }

            GlassCard {
                SectionTitle("听写模式")
                Spacer(Modifier.height(12.dp))
                // There is one card per DictationMode entry, in declaration order, so a mode added
                // to the enum appears here with its title and subtitle and needs no other change.
                DictationMode.entries.forEach { mode ->
                    val selected = settings.dictationMode == mode
                    // Clipping comes before the background and border so that both follow the 14
                    // dp corners. The click is applied before the inner padding, so the whole card
                    // is the touch target; the 8 dp bottom gap is applied first and stays outside
                    // it.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (selected) p.brandSoft else Color(0xFFF7F8F9))
                            .border(1.dp, if (selected) p.brand.copy(alpha = 0.4f) else Color.Black.copy(alpha = 0.06f), RoundedCornerShape(14.dp))
                            .clickable { viewModel.updateSettings { it.copy(dictationMode = mode) } }
                            .padding(14.dp),
                    ) {
                        Text(mode.title, color = if (selected) p.brandDeep else p.ink, fontWeight = FontWeight.SemiBold)
                        Text(mode.subtitle, color = p.inkMuted, fontSize = 12.sp)
                    }
                }
            }

            // The stepper works in whole percent from 30 to 150 in steps of 5, and onChange turns
            // that back into a rate between 0.30 and 1.50; for example, a step to 90 stores 90 /
            // 100 = 0.9.
            GlassCard {
                SectionTitle("朗读")
                Spacer(Modifier.height(12.dp))
                // The rate is stepped as a whole percent: 0.85 shows as 85%.
                SettingStepperRow(
                    title = "语速",
                    value = (settings.speechRate * 100).roundToInt(),
                    range = 30..150,
                    step = 5,
                    unit = "%",
                    onChange = { v -> viewModel.updateSettings { it.copy(speechRate = v / 100f) } },
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("读完显示释义", color = p.ink, fontSize = 14.sp)
                    // The switch state comes only from the stored settings, so a toggle shows only
                    // after updateSettings has changed showChineseAfter.
                    Switch(
                        checked = settings.showChineseAfter,
                        onCheckedChange = { on -> viewModel.updateSettings { it.copy(showChineseAfter = on) } },
                        colors = SwitchDefaults.colors(checkedTrackColor = p.brand),
                    )
                }
            }

            // Reset has no confirmation step: one tap calls resetSettings.
            SecondaryButton("恢复默认设置", onClick = { viewModel.resetSettings() })
        }
    }
}
