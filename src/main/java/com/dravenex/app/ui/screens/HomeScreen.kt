/*
 * Renders the home dashboard from AppViewModel state. It shows a header with the date, a
 * subject-specific tagline, a subject switcher and a settings button. Below that come an overview
 * card with counts and progress, buttons that start dictation or navigate elsewhere, quick
 * steppers for two playback settings, and today's word list once a plan is ready. Three pieces of
 * local state drive it: busy disables the primary buttons while today's dictation is prepared,
 * alertMessage shows an AlertDialog after the scrolling content, and subjectMenuExpanded toggles
 * the subject menu. Every navigation goes out through the callbacks, and every data change goes
 * through viewModel methods.
 */
package com.dravenex.app.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravenex.app.data.DateUtils
import com.dravenex.app.data.StudySubject
import com.dravenex.app.ui.components.BrandProgress
import com.dravenex.app.ui.components.GlassCard
import com.dravenex.app.ui.components.PrimaryButton
import com.dravenex.app.ui.components.SectionTitle
import com.dravenex.app.ui.components.SettingStepperRow
import com.dravenex.app.ui.components.StatTile
import com.dravenex.app.ui.components.TechBadge
import com.dravenex.app.ui.components.WordDetailList
import com.dravenex.app.ui.theme.AppTheme
import com.dravenex.app.util.PlatformCompat
import com.dravenex.app.viewmodel.AppViewModel
import kotlinx.coroutines.launch

/**
 * Stateless toward navigation: each on* callback is invoked as-is and the screen never decides
 * routes itself, so the caller owns the back stack.
 */
@Composable
fun HomeScreen(
    viewModel: AppViewModel,
    onNavigateDictation: () -> Unit,
    onNavigateSettings: () -> Unit,
    onNavigatePlan: () -> Unit,
    onNavigatePhoto: () -> Unit,
    onNavigateMistakeBook: () -> Unit,
) {
    // The scope is tied to this composition, so a coroutine started from the dictation button is
    // cancelled if HomeScreen leaves the composition.
    val scope = rememberCoroutineScope()
    // True only while prepareTodayDictation is suspended; both primary buttons check it so a
    // second tap cannot start another preparation.
    var busy by remember { mutableStateOf(false) }
    // A non-null value shows the dialog at the bottom of this function; setting it back to null
    // hides it.
    var alertMessage by remember { mutableStateOf<String?>(null) }
    var subjectMenuExpanded by remember { mutableStateOf(false) }

    val todayPlan = viewModel.todayPlan
    // Falls back to 0 both when today's plan is not ready and when the plan or its word list is
    // null, so tiles and progress never see a stale count.
    val todayCount = if (viewModel.isTodayReady) todayPlan?.words?.size ?: 0 else 0
    // Guarded by todayCount > 0 to avoid dividing by zero; e.g. 3 completed of 12 words gives 3f /
    // 12 = 0.25.
    val progress =
        if (viewModel.isTodayReady && todayCount > 0) (todayPlan?.completedCount ?: 0).toFloat() / todayCount else 0f
    // CHINESE gets its own tagline and count label; every other subject shares the second wording.
    val tagline =
        if (viewModel.subject == StudySubject.CHINESE) "听得清，写得准。字词成语日日功。" else "听得懂，写得出。每天一小步。"
    val countLabel = if (viewModel.subject == StudySubject.CHINESE) "今日条目" else "今日单词"

    Box(modifier = Modifier.fillMaxSize().background(AppTheme.palette.voidBg)) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // 顶部：日期、品牌名与标语，右侧为科目切换胶囊和设置图标
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = DateUtils.todayKey(), fontSize = 12.sp, color = AppTheme.palette.inkMuted)
                    Text(
                        text = "听写助手",
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        color = AppTheme.palette.ink,
                        maxLines = 1,
                    )
                    Text(text = tagline, fontSize = 14.sp, color = AppTheme.palette.inkMuted)
                    // remember without keys computes the hint once for this composition, and a
                    // blank hint skips both the spacer and the text.
                    val envHint = remember { PlatformCompat.environmentHint() }
                    if (envHint.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(text = envHint, fontSize = 12.sp, color = AppTheme.palette.brandDeep)
                    }
                }
                // The Box anchors the DropdownMenu to the subject pill so the menu opens beside
                // it.
                Box {
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(AppTheme.palette.brandSoft)
                            .clickable { subjectMenuExpanded = true }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            text = viewModel.subject.title,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = AppTheme.palette.brandDeep,
                        )
                        Icon(Icons.Default.ArrowDropDown, contentDescription = "选择科目", tint = AppTheme.palette.brandDeep)
                    }
                    DropdownMenu(
                        expanded = subjectMenuExpanded,
                        onDismissRequest = { subjectMenuExpanded = false },
                    ) {
                        // One item per StudySubject entry; the menu is closed before switchSubject
                        // is called so it does not stay open across the recomposition the switch
                        // triggers.
                        StudySubject.entries.forEach { subject ->
                            DropdownMenuItem(
                                text = { Text(subject.title) },
                                onClick = {
                                    subjectMenuExpanded = false
                                    viewModel.switchSubject(subject)
                                },
                            )
                        }
                    }
                }
                // In this Row, widthIn(min = 8.dp) keeps at least 8dp between the subject pill and
                // the settings button.
                Spacer(Modifier.widthIn(min = 8.dp))
                IconButton(
                    onClick = onNavigateSettings,
                    modifier = Modifier.clip(CircleShape).background(AppTheme.palette.brandSoft),
                ) {
                    Icon(Icons.Default.Settings, contentDescription = "设置", tint = AppTheme.palette.brandDeep)
                }
            }

            GlassCard {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    SectionTitle("今日概览")
                    TechBadge(viewModel.book.displayName)
                }
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The first tile is the prepared plan's size, while the third is the
                    // configured daily target, so the two can differ.
                    StatTile(todayCount.toString(), countLabel)
                    StatTile(viewModel.streakDays.toString(), "连续天数", AppTheme.palette.warm)
                    StatTile(viewModel.settings.wordsPerDay.toString(), "每日目标")
                }
                // Progress text and bar appear only when a plan is ready; the numerator and
                // denominator use the same fallbacks as progress above.
                if (viewModel.isTodayReady) {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(text = "今日进度", fontSize = 12.sp, color = AppTheme.palette.inkMuted)
                        Text(
                            text = "${todayPlan?.completedCount ?: 0}/$todayCount",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = AppTheme.palette.brand,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    BrandProgress(progress)
                }
                Spacer(Modifier.height(8.dp))
                // With no words loaded, the error message wins over the loading text, and the bad
                // color is used only in that error case; once words exist, the total count is
                // shown instead.
                Text(
                    text =
                        if (viewModel.words.isEmpty()) (viewModel.errorMessage ?: "词库加载中…")
                        else "词库共 ${viewModel.words.size} 词",
                    fontSize = 12.sp,
                    color = if (viewModel.words.isEmpty() && viewModel.errorMessage != null) AppTheme.palette.bad else AppTheme.palette.inkMuted,
                )
            }

            GlassCard {
                // The label depends on whether today's plan already exists. The button is disabled
                // while busy or while the view model reports loading.
                PrimaryButton(
                    if (viewModel.isTodayReady) "开始今日听写" else "生成并开始",
                    !busy && !viewModel.loading,
                ) {
                    // busy is set before and cleared after the suspend call. A null result means
                    // success and navigates; any returned string is shown in the dialog instead.
                    scope.launch {
                        busy = true
                        val error = viewModel.prepareTodayDictation()
                        busy = false
                        if (error == null) onNavigateDictation() else alertMessage = error
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Enabled only when not busy and at least one mistake exists. If
                // startMistakeDictation still returns false, the dialog explains the empty mistake
                // book instead of navigating.
                PrimaryButton(
                    if (viewModel.mistakeCount > 0) "错题重听（${viewModel.mistakeCount}）" else "错题重听",
                    !busy && viewModel.mistakeCount > 0,
                ) {
                    if (viewModel.startMistakeDictation()) {
                        onNavigateDictation()
                    } else {
                        alertMessage = "暂无错题，听写出错后会自动收录"
                    }
                }
                Spacer(Modifier.height(10.dp))
                NavRow(
                    if (viewModel.mistakeCount > 0) "错题本（${viewModel.mistakeCount}）" else "错题本",
                    onNavigateMistakeBook,
                )
                Spacer(Modifier.height(8.dp))
                NavRow("调整每日计划", onNavigatePlan)
                Spacer(Modifier.height(8.dp))
                NavRow("拍照生成任务", onNavigatePhoto)
            }

            GlassCard {
                SectionTitle("快捷参数")
                Spacer(Modifier.height(12.dp))
                // Each change is written through updateSettings with a copy of the current
                // settings. The stepper is limited to 1..5 repeats.
                SettingStepperRow(
                    title = "朗读遍数",
                    value = viewModel.settings.repeatTimes,
                    range = 1..5,
                    unit = "遍",
                    onChange = { v -> viewModel.updateSettings { it.copy(repeatTimes = v) } },
                )
                Spacer(Modifier.height(8.dp))
                // intervalSec is a Double but the stepper shows it truncated, e.g. 2.5 displays as
                // 2, and writes whole seconds back. The range is 1..15.
                SettingStepperRow(
                    title = "词间间隔",
                    value = viewModel.settings.intervalSec.toInt(),
                    range = 1..15,
                    unit = "秒",
                    onChange = { v -> viewModel.updateSettings { it.copy(intervalSec = v.toDouble()) } },
                )
            }

            // The word list card is shown only when today's plan is ready; a null word list
            // renders as empty.
            if (viewModel.isTodayReady) {
                GlassCard {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        SectionTitle("今日词表")
                        Text(text = "$todayCount 词", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = AppTheme.palette.brand)
                    }
                    Spacer(Modifier.height(12.dp))
                    WordDetailList(todayPlan?.words ?: emptyList())
                }
            }

        }
    }

    // Drawn outside the scrolling Box so it is not part of the scrolled content; dismissing and
    // confirming both clear alertMessage.
    if (alertMessage != null) {
        AlertDialog(
            onDismissRequest = { alertMessage = null },
            confirmButton = {
                TextButton(onClick = { alertMessage = null }) { Text("知道了") }
            },
            title = { Text("提示") },
            text = { Text(alertMessage ?: "") },
        )
    }
}

/**
 * A full-width row with the title on the left and a chevron on the right. clip comes before
 * background and clickable so both the fill and the click ripple follow the rounded corners.
 */
@Composable
private fun NavRow(title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(AppTheme.palette.brandSoft)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(title, color = AppTheme.palette.ink, fontWeight = FontWeight.SemiBold)
        Text("›", color = AppTheme.palette.inkMuted)
    }
}
