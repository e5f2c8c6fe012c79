/*
 * Renders a scrollable dictation-log screen with a totals card built from viewModel.stats,
 * followed by one card per entry in viewModel.logs, or an empty-state card when there are none.
 * Deleting one entry calls viewModel.removeLog with that entry's id. Clearing everything goes
 * through a confirmation dialog, driven by a local flag, before viewModel.clearLogs runs. LogCard
 * draws a single entry: a header line, three stat tiles, and at most five word results.
 */
package com.dravenex.app.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dravenex.app.data.DictationLog
import com.dravenex.app.data.PlanService
import com.dravenex.app.data.PlanSource
import com.dravenex.app.ui.components.GlassCard
import com.dravenex.app.ui.components.PageHeader
import com.dravenex.app.ui.components.PrimaryButton
import com.dravenex.app.ui.components.StatTile
import com.dravenex.app.ui.theme.AppTheme
import com.dravenex.app.viewmodel.AppViewModel

/** 听写日志 */
@Composable
fun LogsScreen(viewModel: AppViewModel) {
    val p = AppTheme.palette
    // The clear button only sets this flag to true; confirm, cancel and outside dismissal all
    // reset it, so the dialog stays up until one of those happens.
    var confirmClear by remember { mutableStateOf(false) }
    // Destructuring is positional, so the first three components of stats become these three names
    // in this order.
    val (sessions, totalWords, accuracy) = viewModel.stats

    Box(Modifier.fillMaxSize().background(p.voidBg)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            PageHeader(
                "听写日志",
                "回顾练习记录与正确率"
            )

            GlassCard {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    StatTile(sessions.toString(), label = "练习次数")
                    StatTile(totalWords.toString(), label = "累计单词")
                    // A percent sign is appended to the raw value, so an accuracy of 85 shows as
                    // "85%".
                    StatTile("$accuracy%", label = "总正确率", accent = p.warm)
                }
            }

            if (viewModel.logs.isEmpty()) {
                GlassCard {
                    Text("还没有听写记录", color = p.inkMuted)
                    Text("完成一次听写后会自动保存", color = p.inkMuted, fontSize = 12.sp)
                }
            } else {
                // Each delete lambda captures its own log.id, so tapping the icon removes only
                // that card's entry.
                viewModel.logs.forEach { log ->
                    LogCard(log = log) { viewModel.removeLog(log.id) }
                }
            }

            // The clear-all button is hidden when the list is empty, so the dialog cannot be
            // opened with nothing to clear.
            if (viewModel.logs.isNotEmpty()) {
                PrimaryButton(
                    title = "清空全部日志",
                    onClick = { confirmClear = true }
                )
            }
        }
    }

    // The dialog is declared outside the Box and opens as a separate dialog window, so it does not
    // affect the column's layout.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.clearLogs(); confirmClear = false }
                ) {
                    Text(
                        "确认清空",
                        fontWeight = FontWeight.Bold,
                        color = p.bad
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text("取消") }
            },
            title = { Text("清空听写日志") },
            text = { Text("所有练习记录都会被删除，且不可恢复。") }
        )
    }
}

@Composable
private fun LogCard(log: DictationLog, onDelete: () -> Unit) {
    val p = AppTheme.palette
    GlassCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column(Modifier.weight(1f)) {
                Text(log.date, color = p.ink, fontWeight = FontWeight.Bold)
                // Any source other than PHOTO or MISTAKE falls back to the plan label, including
                // any PlanSource value added later.
                val source = when (log.source) {
                    PlanSource.PHOTO -> "拍照"
                    PlanSource.MISTAKE -> "错题"
                    else -> "计划"
                }
                Text("${log.bookName} · $source · ${log.mode.title}",
                    color = p.inkMuted, fontSize = 12.sp)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, contentDescription = "删除", tint = p.inkMuted)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The correct count and the total are shown as a fraction, for example 8/10, while the
            // percentage comes from log.accuracy rather than being computed here.
            StatTile("${log.correct}/${log.total}", label = "正确")
            StatTile("${log.accuracy}%", label = "正确率", accent = p.ok)
            // Formatting of the duration in seconds is left to PlanService.formatDuration.
            StatTile(PlanService.formatDuration(log.durationSec), label = "用时")
        }
        if (log.words.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // Only the first five words are listed; a log with 12 words shows five rows and then
            // the footer below.
            log.words.take(5).forEach { w ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(w.word, color = p.ink, fontSize = 13.sp)
                    // The when on the nullable correct flag covers true, false and null, so it
                    // needs no else branch; null gets a dash in the muted color.
                    val (sym, clr) = when (w.correct) {
                        true -> "✓" to p.ok
                        false -> "✗" to p.bad
                        null -> "—" to p.inkMuted
                    }
                    Text(sym, color = clr)
                }
            }
            // The footer shows the full word count, not the number of hidden words.
            if (log.words.size > 5) {
                Text(
                    "… 共 ${log.words.size} 词",
                    color = p.inkMuted, fontSize = 11.sp
                )
            }
        }
    }
}
