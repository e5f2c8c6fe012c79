/*
 * Generates today's plan while holding a busy flag, then shows a result hint for 1.6 seconds
 * before clearing both. Settings are persisted before generation starts.
 */
package com.dravenex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.dravenex.app.viewmodel.AppViewModel
import kotlinx.coroutines.delay

/** 生成今日计划，并短暂提示生成结果。 */
suspend fun generateTodayPlan(
    viewModel: AppViewModel,
    busy: MutableState<Boolean>,
    toast: MutableState<String?>,
) {
    busy.value = true
    viewModel.persistSettings()
    viewModel.generateTodayAndWait()

    // A missing plan or word list counts as zero, which selects the failure hint.
    val wordCount = viewModel.todayPlan?.words?.size ?: 0
    val hint = when {
        wordCount == 0 -> viewModel.errorMessage ?: "生成失败，请检查词库"
        viewModel.lastGenerateSkipped > 0 ->
            "已随机生成 $wordCount 词（已避开近期做对）"
        else -> "已生成 $wordCount 个单词"
    }
    toast.value = hint
    // The busy flag stays true until the hint is cleared.
    delay(1600)
    toast.value = null
    busy.value = false
}
