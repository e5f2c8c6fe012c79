/*
 * Renders the daily dictation plan screen: choosing a word book, the daily word count, the pick
 * mode, an exclusion rule and reading pace, plus a button that builds today's plan. Every control
 * reads its value from AppViewModel and writes back through switchBook or updateSettings, so the
 * screen redraws from view-model state rather than keeping copies. Generating runs in a coroutine:
 * PlanService.generate builds a candidate plan, mergeTodayPlan combines it with any existing plan,
 * and the result is saved before sequential cursors are replaced. Local busy and toast state guard
 * the button and report the outcome, and the word list card appears only once isTodayReady is
 * true.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dravenex.app.data.BookSource
import com.dravenex.app.data.PickMode
import com.dravenex.app.data.PlanService
import com.dravenex.app.data.PlanSource
import com.dravenex.app.ui.components.GlassCard
import com.dravenex.app.ui.components.PageHeader
import com.dravenex.app.ui.components.PrimaryButton
import com.dravenex.app.ui.components.SectionTitle
import com.dravenex.app.ui.components.SettingStepperRow
import com.dravenex.app.ui.components.TechToast
import com.dravenex.app.ui.components.WordDetailList
import com.dravenex.app.ui.theme.AppTheme
import com.dravenex.app.viewmodel.AppViewModel

import kotlinx.coroutines.launch

/**
 * onBack is passed straight to PageHeader, and its null default lets the screen be shown without a
 * back action.
 */
@Composable
fun PlanScreen(viewModel: AppViewModel, onBack: (() -> Unit)? = null) {
    val p = AppTheme.palette
    val scope = rememberCoroutineScope()
    // While true, the generate button is disabled, so a second tap cannot launch another
    // generation while one is still running.
    var busy by remember { mutableStateOf(false) }
    // A non-null value is drawn as a TechToast over the content. It is cleared at the start of
    // each generation, so an old message never sits beside a new run.
    var toast by remember { mutableStateOf<String?>(null) }

    // The Box lets the toast, drawn after the scrolling column, sit on top of it instead of
    // scrolling with the cards.
    Box(Modifier.fillMaxSize().background(p.voidBg), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PageHeader("每日计划", "设置词库与听写节奏", onBack)

            GlassCard {
                SectionTitle("选择词库")
                Spacer(Modifier.height(12.dp))
                // Only books for the current subject are listed. A row counts as selected when it
                // equals viewModel.book, and tapping any row, the selected one included, calls
                // switchBook.
                BookSource.forSubject(viewModel.subject).forEach { book ->
                    val selected = viewModel.book == book
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (selected) p.brandSoft else Color(0xFFF7F8F9))
                            .border(
                                1.5.dp,
                                if (selected) p.brand.copy(0.4f) else Color.Black.copy(0.06f),
                                RoundedCornerShape(16.dp),
                            )
                            .clickable { viewModel.switchBook(book) }
                            .padding(14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column {
                            Text(book.displayName, color = p.ink, fontWeight = FontWeight.SemiBold)
                            Text(book.subtitle, color = p.inkMuted, fontSize = 12.sp)
                        }
                        if (selected) {
                            Icon(Icons.Default.CheckCircle, null, tint = p.brand)
                        }
                    }
                }
            }

            GlassCard {
                SectionTitle("每日听写数量")
                Spacer(Modifier.height(12.dp))
                val wordsPerDay = viewModel.settings.wordsPerDay
                // The stepper is given the range 5..100 with a step of 5, so the daily count moves
                // in fives, for example 20 to 25.
                SettingStepperRow("每日数量", wordsPerDay, 5..100, 5, "个",
                    onChange = { n -> viewModel.updateSettings { it.copy(wordsPerDay = n) } },
                )
                Spacer(Modifier.height(8.dp))
                // The estimate is recomputed on every recomposition from the three settings it
                // depends on, so it follows changes to the count, repeat and interval steppers
                // straight away.
                val eta = PlanService.formatDuration(
                    PlanService.estimateDurationSec(
                        viewModel.settings.wordsPerDay,
                        viewModel.settings.repeatTimes,
                        viewModel.settings.intervalSec,
                    ),
                )
                // intervalSec is a Double but is shown through toInt, which truncates, so a stored
                // 2.5 would read as 2 seconds.
                Text(
                    "预计用时约 $eta（朗读 ${viewModel.settings.repeatTimes} 遍，间隔 ${viewModel.settings.intervalSec.toInt()} 秒）",
                    color = p.inkMuted,
                    fontSize = 12.sp,
                )
            }

            GlassCard {
                SectionTitle("抽词方式")
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each PickMode entry gets an equal-width chip through weight(1f). The chip
                    // whose mode matches settings.pickMode is filled with the brand colour.
                    PickMode.entries.forEach { mode ->
                        val selected = viewModel.settings.pickMode == mode
                        Text(
                            mode.title,
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) p.brand else p.brandSoft)
                                .clickable {
                                    viewModel.updateSettings { s -> s.copy(pickMode = mode) }
                                }
                                .padding(vertical = 10.dp),
                            color = if (selected) Color.White else p.ink,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    if (viewModel.settings.pickMode == PickMode.SEQUENTIAL) {
                        // Cursors are keyed by book name and hold a 0-based index, with a missing
                        // entry treated as 0. It is shown 1-based, so cursor 0 reads as starting
                        // from word 1, out of words.size in total.
                        val cursor = viewModel.cursors[viewModel.book.name] ?: 0
                        "当前进度游标：第 ${cursor + 1} 词起（共 ${viewModel.words.size}）"
                    } else {
                        "每次从词库中随机抽取今日单词"
                    },
                    color = p.inkMuted,
                    fontSize = 12.sp,
                )

                HorizontalDivider(Modifier.padding(vertical = 12.dp), color = Color.Black.copy(0.08f))

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("启用排除规则", color = p.ink, fontSize = 14.sp)
                    // The switch is on whenever excludeCorrectDays is above 0, so the day count
                    // doubles as the on/off flag.
                    Switch(
                        checked = viewModel.settings.excludeCorrectDays > 0,
                        onCheckedChange = { on ->
                            viewModel.updateSettings {
                                // Turning on keeps any larger existing value and otherwise uses 7,
                                // so from the off value 0 it becomes 7. Turning off stores 0,
                                // which drops the earlier day count.
                                it.copy(excludeCorrectDays = if (on) maxOf(it.excludeCorrectDays, 7) else 0)
                            }
                        },
                        colors = SwitchDefaults.colors(checkedTrackColor = p.brand),
                    )
                }
                if (viewModel.settings.excludeCorrectDays > 0) {
                    Spacer(Modifier.height(8.dp))
                    // The stepper range starts at 1 because 0 is reserved for the switch's off
                    // state.
                    SettingStepperRow("排除最近天数", viewModel.settings.excludeCorrectDays, 1..60, unit = "天",
                        onChange = { n -> viewModel.updateSettings { it.copy(excludeCorrectDays = n) } },
                    )
                    // The count comes from the logs on each recomposition, so it follows both the
                    // day setting and new results.
                    val excluded = PlanService
                        .recentlyCorrectKeys(viewModel.logs, viewModel.settings.excludeCorrectDays)
                        .size
                    Text(
                        "当前将排除 $excluded 个近期做对的词",
                        color = p.inkMuted,
                        fontSize = 12.sp,
                    )
                }
            }

            GlassCard {
                SectionTitle("朗读设置")
                Spacer(Modifier.height(12.dp))
                SettingStepperRow("每个单词读几遍", viewModel.settings.repeatTimes, 1..5, unit = "遍",
                    onChange = { n -> viewModel.updateSettings { it.copy(repeatTimes = n) } },
                )
                Spacer(Modifier.height(8.dp))
                SettingStepperRow("两词间隔", viewModel.settings.intervalSec.toInt(), 1..20, unit = "秒",
                    onChange = { n -> viewModel.updateSettings { it.copy(intervalSec = n.toDouble()) } },
                )
            }

            // The label changes once a plan for today exists. Both labels run the same
            // generate-and-merge path below.
            PrimaryButton(
                if (viewModel.isTodayReady) "重新生成今日计划" else "生成今日计划",
                enabled = !busy,
                onClick = {
                    scope.launch {
                        busy = true
                        toast = null
                        try {
                            val r = PlanService.generate(
                                book = viewModel.book,
                                cursors = viewModel.cursors,
                                pickMode = viewModel.settings.pickMode,
                                wordsPerDay = viewModel.settings.wordsPerDay,
                                excludeCorrectDays = viewModel.settings.excludeCorrectDays,
                                logs = viewModel.logs,
                                words = viewModel.words,
                            )
                            // The skipped count is kept on the view model so the note in the word
                            // list card can still show it after this coroutine ends.
                            viewModel.lastGenerateSkipped = r.skippedCount
                            // The new plan is merged with the existing one along with the current
                            // cursors. The merge also returns cursors, which are applied only in
                            // sequential mode.
                            val merged = PlanService.mergeTodayPlan(
                                existing = viewModel.todayPlan,
                                newPlan = r.plan,
                                cursors = viewModel.cursors,
                                pickMode = viewModel.settings.pickMode,
                                bookName = viewModel.book.name,
                            )
                            // The plan is saved before the cursors change, so if saving throws,
                            // the catch below runs and the cursors stay where they were.
                            viewModel.saveTodayPlan(merged.plan)
                            if (viewModel.settings.pickMode == PickMode.SEQUENTIAL) {
                                viewModel.cursors = merged.cursors
                            }
                            toast = "计划已就绪 ✨（共 ${merged.plan.words.size} 词）"
                        } catch (e: Exception) {
                            // The exception's message is shown when present, otherwise a generic
                            // failure text.
                            toast = e.message ?: "生成失败"
                        } finally {
                            // Resetting in finally re-enables the button after both success and
                            // failure.
                            busy = false
                        }
                    }
                },
            )

            if (viewModel.isTodayReady) {
                GlassCard {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        SectionTitle("今日词表")
                        // A missing plan shows a count of 0.
                        Text(
                            "${viewModel.todayPlan?.words?.size ?: 0} 词",
                            color = p.brand,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    val plan = viewModel.todayPlan
                    // A null source or any source other than PHOTO and MISTAKE is labelled as a
                    // plan task.
                    Text(
                        "${plan?.date} · ${
                            when (plan?.source) {
                                PlanSource.PHOTO -> "拍照任务"
                                PlanSource.MISTAKE -> "错题重听"
                                else -> "计划任务"
                            }
                        } · ${plan?.bookName}",
                        color = p.inkMuted,
                        fontSize = 12.sp,
                    )
                    // The note appears only for PLAN-sourced plans. lastGenerateSkipped keeps the
                    // value from the latest generation.
                    if (viewModel.lastGenerateSkipped > 0 && plan?.source == PlanSource.PLAN) {
                        Text(
                            "已避开近期做对词（候选池中约 ${viewModel.lastGenerateSkipped} 个）",
                            color = p.warm,
                            fontSize = 12.sp,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // An empty list is passed when there is no plan, so WordDetailList always
                    // receives a list.
                    WordDetailList(plan?.words ?: emptyList())
                }
            }
        }

        // Drawn last inside the Box, so the toast appears above the scrolling cards.
        toast?.let { TechToast(it) }
    }
}
