/*
 * Runs a dictation session over today's plan words. A phase state (IDLE, PLAYING, WAITING, DONE)
 * drives both a reading coroutine and what the card and buttons show: play reads each word
 * repeatTimes times, going straight through in LISTEN mode and stopping at WAITING in INTERACTIVE
 * mode, where submit checks and saves the typed answer and calls play for the next word. At DONE,
 * LISTEN mode lets the learner mark each word with ✓ or ✗, INTERACTIVE shows the score and
 * details, and the finish button logs the session once with its elapsed seconds. The header,
 * system back and disposal each cancel the reading job and stop speech.
 */
package com.dravenex.app.ui.screens

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dravenex.app.data.DictationMode
import com.dravenex.app.data.PlanWord
import com.dravenex.app.ui.components.BrandProgress
import com.dravenex.app.ui.components.GlassCard
import com.dravenex.app.ui.components.PageHeader
import com.dravenex.app.ui.components.PrimaryButton
import com.dravenex.app.ui.components.SecondaryButton
import com.dravenex.app.ui.components.WordDetailList
import com.dravenex.app.ui.theme.AppTheme
import com.dravenex.app.viewmodel.AppViewModel

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Progress lives in remembered state, so each visit starts at IDLE; only answers and marks sent
 * through updatePlanWord reach the view model's plan.
 */
@Composable
fun DictationScreen(viewModel: AppViewModel, onBack: () -> Unit) {
    val p = AppTheme.palette
    val scope = rememberCoroutineScope()
    val settings = viewModel.settings
    // mode and settings are read at each composition, and play's coroutine keeps the values from
    // the composition that launched it.
    val mode = settings.dictationMode
    // Read on every recomposition, so saved answers and marks show at once.
    val words = viewModel.todayPlan?.words.orEmpty()
    // IDLE until start is tapped; PLAYING while words are read; WAITING only in INTERACTIVE mode,
    // for an answer; DONE after the last word.
    var phase by remember { mutableStateOf(Phase.IDLE) }
    // Position in words of the word being read or answered.
    var pos by remember { mutableIntStateOf(0) }
    // The word finished last, shown with its verdict and meaning while the next one is read.
    var lastDone by remember { mutableStateOf<PlanWord?>(null) }
    var input by remember { mutableStateOf("") }
    // Set when start is tapped; the finish button turns the time since into the logged seconds.
    var startedAt by remember { mutableLongStateOf(0L) }
    // The reading coroutine; play replaces it, and leaving cancels it.
    var job by remember { mutableStateOf<Job?>(null) }
    var logged by remember { mutableStateOf(false) }

    // Leaving stops the voice and the reading at once, without waiting for the screen to go.
    DisposableEffect(Unit) {
        // Covers leaving by the finish button or by the route being popped, which don't go through
        // leave.
        onDispose {
            job?.cancel()
            viewModel.stopSpeech()
        }
    }
    // Shared by the header's back action, the empty-state button and system back.
    val leave = {
        job?.cancel()
        viewModel.stopSpeech()
        onBack()
    }
    // The system back leaves the same way.
    BackHandler(onBack = leave)

    // Reads words from position from: LISTEN goes on to the end by itself, INTERACTIVE stops at
    // WAITING after the word for the learner's answer. Every reading is intervalSec apart.
    fun play(from: Int) {
        // The list is captured now, so LISTEN mode builds each saved word from the copy seen at
        // launch; its answer fields are replaced anyway.
        val list = words
        job = scope.launch {
            // For example intervalSec 1.5 gives 1500 ms.
            val gapMs = (settings.intervalSec * 1000).toLong()
            for (i in from until list.size) {
                // Setting pos on each word keeps the card's count and number in step with the
                // reading.
                pos = i
                phase = Phase.PLAYING
                // Gaps fall only between readings: 3 repeats are read, gap, read, gap, read. A
                // repeatTimes of 0 or less reads nothing but still goes on to WAITING or the next
                // word.
                repeat(settings.repeatTimes) { r ->
                    if (r > 0) delay(gapMs)
                    viewModel.speakWord(list[i].word)
                }
                if (mode == DictationMode.INTERACTIVE) {
                    // The job ends here; submit or the replay button start a new one.
                    phase = Phase.WAITING
                    return@launch
                }
                // Marks from an earlier round are cleared: the learner marks this round at DONE.
                val done = list[i].copy(answered = true, correct = null, userAnswer = "")
                viewModel.updatePlanWord(done)
                lastDone = done
                // No gap after the last word, so DONE follows its final reading at once.
                if (i < list.lastIndex) delay(gapMs)
            }
            phase = Phase.DONE
        }
    }

    // Reached only from WAITING, where the reading job has already returned, so the play it calls
    // never overlaps a running one.
    fun submit() {
        // Read from the current words, unlike play's captured list.
        val word = words[pos]
        // isAnswerCorrect decides the verdict; the raw input is kept as userAnswer.
        val saved = word.copy(
            answered = true,
            correct = viewModel.isAnswerCorrect(input, word.word),
            userAnswer = input,
        )
        viewModel.updatePlanWord(saved)
        lastDone = saved
        input = ""
        // With 5 words, submitting at pos 4 ends at DONE; earlier positions play the next word.
        if (pos < words.lastIndex) play(pos + 1) else phase = Phase.DONE
    }

    Box(Modifier.fillMaxSize().background(p.voidBg)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            PageHeader("今日听写", "${mode.title} · ${mode.subtitle}", leave)

            // No plan for today, or an empty one, shows a hint and a way back instead of the
            // session.
            if (words.isEmpty()) {
                GlassCard {
                    Text("今日暂无听写词条", color = p.ink, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text("请先生成今日计划，或从错题本、拍照任务开始。", color = p.inkMuted, fontSize = 13.sp)
                }
                SecondaryButton("返回", leave)
            } else {
                GlassCard {
                    // With 5 words, the first shows 1 / 5; DONE shows 5 / 5.
                    val shown = if (phase == Phase.DONE) words.size else pos + 1
                    Text("第 $shown / ${words.size} 个", color = p.inkMuted, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    // Uses pos, not pos + 1, so the bar shows words finished: 0 on the first of 5,
                    // 0.8 on the last, full only at DONE.
                    BrandProgress(if (phase == Phase.DONE) 1f else pos.toFloat() / words.size)
                    Spacer(Modifier.height(12.dp))
                    when (phase) {
                        Phase.IDLE -> Text(
                            "共 ${words.size} 个，每个读 ${settings.repeatTimes} 遍，间隔 ${settings.intervalSec.toInt()} 秒",
                            color = p.ink,
                        )
                        Phase.PLAYING, Phase.WAITING -> {
                            // Only the word's number is shown, never its spelling.
                            Text(
                                "${words[pos].index}",
                                color = p.brand,
                                fontSize = 40.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                if (phase == Phase.PLAYING) "正在朗读…" else "请输入听到的内容",
                                color = p.inkMuted,
                                fontSize = 13.sp,
                            )
                        }
                        Phase.DONE -> Text("全部读完，共 ${words.size} 个", color = p.ink, fontWeight = FontWeight.SemiBold)
                    }
                    // Copied to a local so the null check holds for the code below.
                    val last = lastDone
                    // Hidden at DONE, where the full results take over.
                    if (last != null && phase != Phase.DONE) {
                        val meaning = if (settings.showChineseAfter && last.chinese.isNotEmpty()) last.chinese else ""
                        // null, as LISTEN mode leaves it, gives no verdict.
                        val verdict = when (last.correct) {
                            true -> "✓ 正确"
                            false -> "✗ 应为 ${last.word}"
                            null -> ""
                        }
                        // For example a wrong "cat" with its meaning shown gives "✗ 应为 cat · 猫";
                        // with neither part the line is left out.
                        val line = listOf(verdict, meaning).filter { it.isNotEmpty() }.joinToString(" · ")
                        if (line.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            Text("第 ${last.index} 个：$line", color = p.ink, fontSize = 14.sp)
                        }
                    }
                }

                when (phase) {
                    Phase.IDLE -> PrimaryButton("开始听写") {
                        startedAt = System.currentTimeMillis()
                        // startedAt is set first so the logged time covers the whole reading.
                        play(0)
                    }
                    // LISTEN mode shows no controls while reading.
                    Phase.PLAYING, Phase.WAITING -> if (mode == DictationMode.INTERACTIVE) {
                        OutlinedTextField(
                            value = input,
                            onValueChange = { input = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("输入听到的单词") },
                            singleLine = true,
                        )
                        // Disabled while PLAYING, so an answer can't be sent for a word still
                        // being read.
                        PrimaryButton("提交", enabled = phase == Phase.WAITING) { submit() }
                        // Rereads the same word and stops at WAITING again; the typed input stays.
                        if (phase == Phase.WAITING) SecondaryButton("重听") { play(pos) }
                    }
                    Phase.DONE -> {
                        GlassCard {
                            if (mode == DictationMode.LISTEN) {
                                Text("对照答案逐个判分，未判的计入错题", color = p.inkMuted, fontSize = 13.sp)
                                Spacer(Modifier.height(12.dp))
                                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Each tap saves the mark through updatePlanWord; words is
                                    // read again on recomposition, so the row shows it.
                                    words.forEach { w ->
                                        MarkRow(w) { ok -> viewModel.updatePlanWord(w.copy(correct = ok)) }
                                    }
                                }
                            } else {
                                Text(
                                    "答对 ${words.count { it.correct == true }} / ${words.size}",
                                    color = p.ink,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Spacer(Modifier.height(12.dp))
                                WordDetailList(words)
                            }
                        }
                        PrimaryButton("完成") {
                            // Guards against a second tap logging the session twice.
                            if (!logged) {
                                logged = true
                                // Seconds since start was tapped, truncated: 95,400 ms logs 95.
                                viewModel.addLog(words, ((System.currentTimeMillis() - startedAt) / 1000).toInt())
                            }
                            // Goes back even when already logged; disposal then cancels the job
                            // and stops speech.
                            onBack()
                        }
                    }
                }
            }
        }
    }
}

// One word at DONE in LISTEN mode, with ✓ and ✗ to mark it; the chosen mark is filled in.
@Composable
private fun MarkRow(word: PlanWord, onMark: (Boolean) -> Unit) {
    val p = AppTheme.palette
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(p.brandSoft.copy(alpha = 0.6f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Takes the width left over by the two marks.
        Column(modifier = Modifier.weight(1f)) {
            Text("${word.index}. ${word.word}", color = p.ink, fontWeight = FontWeight.SemiBold)
            if (word.chinese.isNotEmpty()) {
                Text(word.chinese, color = p.inkMuted, fontSize = 12.sp)
            }
        }
        // Tapping the chosen mark sets it again; nothing here returns a word to unmarked.
        listOf(true to "✓", false to "✗").forEach { (ok, label) ->
            val color = if (ok) p.ok else p.bad
            // An unmarked word (null) matches neither, so both marks show faded.
            val chosen = word.correct == ok
            Text(
                label,
                modifier = Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .background(if (chosen) color else color.copy(alpha = 0.12f))
                    .clickable { onMark(ok) }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = if (chosen) Color.White else color,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
