/*
 * Shows the mistake book held in the view model: a summary card with a count and a button to start
 * dictation on the mistakes, then one card per word, or an empty-state card when the list is
 * empty. Two remembered local states drive the dialogs: `confirmClear` for the clear confirmation
 * and `alertMessage` for the notice shown when dictation cannot start. Every change to the data
 * goes through the view model (start, delete one, clear all), and navigation away only happens
 * after the view model accepts the start.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dravenex.app.data.MistakeWord
import com.dravenex.app.ui.components.GlassCard
import com.dravenex.app.ui.components.PageHeader
import com.dravenex.app.ui.components.PrimaryButton
import com.dravenex.app.ui.components.SecondaryButton
import com.dravenex.app.ui.theme.AppTheme
import com.dravenex.app.viewmodel.AppViewModel

@Composable
fun MistakeBookScreen(
    viewModel: AppViewModel,
    onBack: () -> Unit,
    onStartDictation: () -> Unit
) {
    val p = AppTheme.palette
    // When true, the clear confirmation dialog is shown; confirming, cancelling and dismissing all
    // set it back to false.
    var confirmClear by remember { mutableStateOf(false) }
    // Null means no notice is shown; any non-null text appears in the info dialog until the user
    // dismisses it.
    var alertMessage by remember { mutableStateOf<String?>(null) }
    // The count, the start button label and the rows all come from this one list, so they always
    // agree within a single composition.
    val items = viewModel.mistakeBook

    Box(Modifier.fillMaxSize().background(p.voidBg)) {
        // Scroll comes before padding, so the padding sits inside the scrolled content and moves
        // with it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            PageHeader("错题本", "听写出错自动收录 · 听对一次错误次数减一", onBack)

            GlassCard {
                Text(
                    if (items.isEmpty()) "暂无错题" else "共 ${items.size} 个错题",
                    color = p.ink, fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "做错会加入；听对后次数 -1，减到 0 自动移除。",
                    color = p.inkMuted, fontSize = 13.sp
                )
                if (items.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    PrimaryButton(
                        "错题重听（${items.size}）",
                        onClick = {
                            if (viewModel.startMistakeDictation()) {
                                onStartDictation()
                            } else {
                                alertMessage = "暂无错题"
                            }
                        }
                    )
                }
            }

            if (items.isEmpty()) {
                GlassCard {
                    Text("还没有错题", color = p.inkMuted)
                    Spacer(Modifier.height(4.dp))
                    Text("完成听写并判错后，会自动出现在这里。", color = p.inkMuted, fontSize = 12.sp)
                }
            } else {
                // Each delete passes the row's word string to the view model. Deleting a row takes
                // effect at once, with no confirmation.
                for (item in items) {
                    MistakeRow(item, onDelete = { viewModel.removeMistakeWord(item.word) })
                }
                // This button only raises the flag; nothing is cleared until the dialog is
                // confirmed.
                SecondaryButton("清空错题本", onClick = { confirmClear = true })
            }
        }
    }

    // The dialogs are composed after the `Box` rather than inside the scrolling column, so they do
    // not depend on the scroll position.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = { viewModel.clearMistakeBook(); confirmClear = false }) {
                    Text("清空", color = p.bad)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text("取消") }
            },
            title = { Text("清空错题本？") },
            text = { Text("此操作会删除所有错题记录。") }
        )
    }

    // `let` hands the dialog a non-null message; both the button and dismissing set the message
    // back to null, which removes the dialog.
    alertMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { alertMessage = null },
            confirmButton = {
                TextButton(onClick = { alertMessage = null }) { Text("好的") }
            },
            title = { Text("提示") },
            text = { Text(message) }
        )
    }
}

/**
 * Draws one entry: the word, an optional detail line, a pill-shaped error-count badge and a delete
 * button. Delete is passed in as a callback, so this row never touches the view model itself.
 */
@Composable
private fun MistakeRow(item: MistakeWord, onDelete: () -> Unit) {
    val p = AppTheme.palette
    GlassCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.word, color = p.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // Phonetic, meaning and part of speech, skipping blank fields
                val detail = listOfNotNull(
                    item.phonetic.takeIf { it.isNotBlank() },
                    item.chinese.takeIf { it.isNotBlank() },
                    item.partOfSpeech.takeIf { it.isNotBlank() }
                ).joinToString(" · ")
                // Blank fields are dropped before joining, so a phonetic of "" with meaning "A"
                // and part of speech "n." gives "A · n.". When all three are blank the result is
                // "", and the spacer and text are skipped.
                if (detail.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(detail, color = p.inkMuted, fontSize = 13.sp)
                }
                Spacer(Modifier.height(8.dp))
                // `clip` must come before `background` so the tint is rounded; a 50 percent corner
                // radius turns the chip into a pill.
                Text(
                    "错误 ${item.wrongCount} 次",
                    color = p.bad,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(p.bad.copy(alpha = 0.12f))
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Outlined.Delete, contentDescription = "删除", tint = p.bad)
            }
        }
    }
}
