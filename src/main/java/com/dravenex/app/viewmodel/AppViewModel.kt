/*
 * Holds the Compose-observable state for one study subject at a time and saves every change
 * through PersistenceRepository under that subject's key. On creation it reads the saved subject,
 * restores that subject's book, settings, today's plan, logs, mistake book and cursors, then loads
 * the book's words through DictionaryService. Plan generation combines the per-book cursor with
 * recently correct log entries through PlanService, and finishing a session adds a log and updates
 * the mistake book. Most mutators change state at once and launch the save afterwards, so the UI
 * updates before the disk write finishes. TtsService follows the current subject and speech rate
 * and is shut down in onCleared.
 */
package com.dravenex.app.viewmodel

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dravenex.app.data.AppSettings
import com.dravenex.app.data.BookSource
import com.dravenex.app.data.ColorTheme
import com.dravenex.app.data.DailyPlan
import com.dravenex.app.data.DateUtils
import com.dravenex.app.data.DictationLog
import com.dravenex.app.data.DictionaryService
import com.dravenex.app.data.LogWord
import com.dravenex.app.data.MistakeBookService
import com.dravenex.app.data.MistakeWord
import com.dravenex.app.data.PersistenceRepository
import com.dravenex.app.data.PickMode
import com.dravenex.app.data.PlanService
import com.dravenex.app.data.PlanSource
import com.dravenex.app.data.PlanWord
import com.dravenex.app.data.StudySubject
import com.dravenex.app.data.WordItem
import com.dravenex.app.service.TtsService
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * appContext is passed to TtsService and to DictionaryService.load when a book's words are read.
 */
class AppViewModel(
    private val repository: PersistenceRepository,
    private val appContext: Context,
) : ViewModel() {
    private val tts = TtsService(appContext)

    /**
     * Every repository call passes this value, so it must hold the new subject before
     * reloadForSubject runs.
     */
    var subject by mutableStateOf(StudySubject.CHINESE)
        private set
    var book by mutableStateOf(BookSource.PRIMARY_CHARS)
        private set
    /**
     * Words of the current book; they are emptied on a book or subject change so the old list is
     * not shown and the next load is not skipped.
     */
    var words by mutableStateOf<List<WordItem>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var settings by mutableStateOf(AppSettings())
        private set
    var todayPlan by mutableStateOf<DailyPlan?>(null)
        private set
    var logs by mutableStateOf<List<DictationLog>>(emptyList())
        private set
    var mistakeBook by mutableStateOf<List<MistakeWord>>(emptyList())
        private set
    /**
     * Maps a BookSource name to the next start index for sequential picking; loads and generate
     * write it directly, which avoids the extra save the public setter would trigger.
     */
    private var cursorState by mutableStateOf<Map<String, Int>>(emptyMap())

    /** PlanScreen sets it, and each value it sets is saved; loads and generate write cursorState. */
    var cursors: Map<String, Int>
        get() = cursorState
        set(value) {
            cursorState = value
            // The subject is captured before launching so a switch made before the coroutine runs
            // cannot save these cursors under the other subject.
            val s = subject
            viewModelScope.launch { repository.saveCursors(s, value) }
        }
    /**
     * Number of candidates PlanService skipped as recently correct in the last generate that
     * produced words; early returns leave it unchanged.
     */
    var lastGenerateSkipped by mutableIntStateOf(0)

    init {
        viewModelScope.launch {
            subject = repository.loadSubject()
            // persist is false because the subject was just read from storage.
            reloadForSubject(persist = false)
        }
    }

    val isTodayReady: Boolean
        get() = todayPlan?.let { it.isToday() && it.words.isNotEmpty() } == true

    val mistakeCount: Int get() = mistakeBook.size

    /**
     * Walks back one day at a time from today's midnight and counts consecutive days that have a
     * log. For example, logs today, yesterday and the day before give 3; logs only yesterday and
     * the day before give 2, because an empty today is passed over. The loop stops once count
     * passes 365.
     */
    val streakDays: Int
        get() {
            val dates = logs.map { it.date }.toSet()
            var count = 0
            val cal = Calendar.getInstance()
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            while (count <= 365) {
                // Keys come from DateUtils.keyFrom, so they only match if log dates use the same
                // format.
                val key = DateUtils.keyFrom(cal.time)
                if (dates.contains(key)) {
                    count++
                    cal.add(Calendar.DAY_OF_YEAR, -1)
                } else if (count == 0 && key == DateUtils.todayKey()) {
                    // No session yet today does not break the streak
                    cal.add(Calendar.DAY_OF_YEAR, -1)
                } else {
                    break
                }
            }
            return count
        }

    /**
     * Returns session count, total words and accuracy percent, truncated: 17 correct of 20 gives
     * 85, and 2 of 3 gives 66.
     */
    val stats: Triple<Int, Int, Int>
        get() {
            val total = logs.size
            val totalWords = logs.sumOf { it.total }
            val correctAll = logs.sumOf { it.correct }
            val acc = if (totalWords == 0) 0 else ((correctAll.toDouble() / totalWords) * 100).toInt()
            return Triple(total, totalWords, acc)
        }

    /**
     * Restores everything for the current subject, clears the word list and then forces a fresh
     * dictionary load for the restored book.
     */
    private suspend fun reloadForSubject(persist: Boolean) {
        if (persist) repository.saveSubject(subject)
        book = repository.loadBook(subject)
        settings = repository.loadSettings(subject)
        todayPlan = repository.loadTodayPlan(subject)
        logs = repository.loadLogs(subject)
        mistakeBook = repository.loadMistakeBook(subject)
        cursorState = repository.loadCursors(subject)
        words = emptyList()
        tts.speechRate = settings.speechRate
        tts.subject = subject
        ensureBookLoaded(force = true)
    }

    fun switchSubject(newSubject: StudySubject) {
        // Choosing the same subject again does nothing, so no reload happens.
        if (newSubject == subject) return
        subject = newSubject
        viewModelScope.launch { reloadForSubject(persist = true) }
    }

    suspend fun ensureBookLoaded(force: Boolean = false) {
        // Without force, words that are already loaded are kept.
        if (!force && words.isNotEmpty()) return
        loading = true
        errorMessage = null
        try {
            words = DictionaryService.load(appContext, book)
        } catch (e: Throwable) {
            // Any failure leaves an empty word list and a message, with a fixed fallback text when
            // the exception has none.
            errorMessage = e.message ?: "词库加载失败"
            words = emptyList()
        }
        loading = false
    }

    fun loadCurrentBook() {
        viewModelScope.launch { ensureBookLoaded(force = true) }
    }

    suspend fun generateTodayAndWait(advanceCursor: Boolean = true) {
        ensureBookLoaded()
        if (words.isEmpty()) {
            // With no words, an empty or missing plan is cleared and saved, but a plan that still
            // has words is kept.
            if (todayPlan?.words.isNullOrEmpty()) {
                todayPlan = null
                repository.saveTodayPlan(subject, null)
            }
            return
        }

        // Cursors are stored per book name and start at 0 for a book that has none.
        val cursor = cursors[book.name] ?: 0
        val recent = PlanService.recentlyCorrectKeys(logs, settings.excludeCorrectDays)
        val result = PlanService.pickDailyWords(
            words = words,
            cursor = cursor,
            count = settings.wordsPerDay,
            mode = settings.pickMode,
            excludeKeys = recent,
        )
        // If nothing could be picked, the current plan, cursor and skip count stay as they are.
        if (result.words.isEmpty()) return

        todayPlan = DailyPlan(
            date = DateUtils.todayKey(),
            bookId = book.name,
            bookName = book.displayName,
            source = PlanSource.PLAN,
            words = result.words.mapIndexed { i, w -> PlanWord.from(w, i + 1) },
        )
        // Only sequential mode moves the cursor; advanceCursor = false lets a regeneration start
        // from the same place again.
        if (advanceCursor && settings.pickMode == PickMode.SEQUENTIAL) {
            cursorState = cursors + (book.name to result.nextCursor)
            repository.saveCursors(subject, cursors)
        }
        repository.saveTodayPlan(subject, todayPlan)
        lastGenerateSkipped = result.excludedSkipped
    }

    /** Home's start: null once today's plan is ready (generated first when it isn't), else the text to show. */
    suspend fun prepareTodayDictation(): String? {
        if (!isTodayReady) generateTodayAndWait()
        // If generation still leaves no plan for today, the load error is returned, or the fixed
        // fallback text.
        return if (isTodayReady) null else errorMessage ?: "生成失败，请检查词库"
    }

    /** PlanScreen's merged plan: becomes today's plan and is saved. */
    fun saveTodayPlan(plan: DailyPlan) {
        todayPlan = plan
        viewModelScope.launch { repository.saveTodayPlan(subject, plan) }
    }

    fun generateToday(advanceCursor: Boolean = true) {
        viewModelScope.launch {
            generateTodayAndWait(advanceCursor)
        }
    }

    fun switchBook(newBook: BookSource) {
        // Books that belong to another subject are ignored, as is choosing the current book again.
        if (newBook == book || newBook.subject != subject) return
        book = newBook
        words = emptyList()
        viewModelScope.launch {
            repository.saveBook(subject, book)
            ensureBookLoaded(force = true)
        }
    }

    fun persistSettings() {
        viewModelScope.launch {
            repository.saveSettings(subject, settings)
            tts.speechRate = settings.speechRate
        }
    }

    /**
     * block receives the current settings, and its result is saved and its speech rate sent to the
     * speech engine.
     */
    fun updateSettings(block: (AppSettings) -> AppSettings) {
        settings = block(settings)
        persistSettings()
    }

    fun applyTheme(theme: ColorTheme) {
        settings = settings.copy(colorTheme = theme)
        persistSettings()
    }

    /**
     * Replaces today's plan with the recognized items while keeping the current book's id; an
     * empty list gives a plan that isTodayReady does not count as ready.
     */
    fun setPhotoTask(items: List<WordItem>) {
        todayPlan = DailyPlan(
            date = DateUtils.todayKey(),
            bookId = book.name,
            bookName = "拍照识词",
            source = PlanSource.PHOTO,
            words = items.mapIndexed { i, w -> PlanWord.from(w, i + 1) },
            ocrNote = "OCR ${items.size}",
        )
        viewModelScope.launch { repository.saveTodayPlan(subject, todayPlan) }
    }

    fun startMistakeDictation(): Boolean {
        // With an empty mistake book, the plan is left alone and false tells the caller nothing
        // started.
        if (mistakeBook.isEmpty()) return false
        val items = mistakeBook.map { it.toWordItem() }
        todayPlan = DailyPlan(
            date = DateUtils.todayKey(),
            bookId = "mistake",
            bookName = "错题重听",
            source = PlanSource.MISTAKE,
            words = items.mapIndexed { i, w -> PlanWord.from(w, i + 1) },
            ocrNote = "错题 ${items.size}",
        )
        viewModelScope.launch { repository.saveTodayPlan(subject, todayPlan) }
        return true
    }

    fun updatePlanWord(word: PlanWord) {
        val plan = todayPlan ?: return
        // The match uses PlanWord.index, which starts at 1 when a plan is built, not the list
        // position.
        val idx = plan.words.indexOfFirst { it.index == word.index }
        if (idx < 0) return
        val wasAnswered = plan.words[idx].answered
        val updated = plan.words.toMutableList().apply { this[idx] = word }
        // completedCount rises only when a word goes from unanswered to answered; setting a word
        // back to unanswered does not lower it.
        val completed = if (!wasAnswered && word.answered) plan.completedCount + 1 else plan.completedCount
        val newPlan = plan.copy(words = updated, completedCount = completed)
        todayPlan = newPlan
        viewModelScope.launch { repository.saveTodayPlan(subject, newPlan) }
    }

    fun addLog(fromWords: List<PlanWord>, durationSec: Int) {
        // Only correct == true counts, so an unmarked answer is counted as wrong.
        val correctCount = fromWords.count { it.correct == true }
        val entry = DictationLog(
            id = UUID.randomUUID().toString(),
            date = todayPlan?.date ?: DateUtils.todayKey(),
            bookName = todayPlan?.bookName ?: book.displayName,
            source = todayPlan?.source ?: PlanSource.PLAN,
            total = fromWords.size,
            correct = correctCount,
            wrong = fromWords.size - correctCount,
            durationSec = durationSec,
            mode = settings.dictationMode,
            words = fromWords.map { LogWord(it.word, it.chinese, it.correct, it.userAnswer) },
        )
        logs = listOf(entry) + logs
        // Logs are kept newest first and capped at 365 entries.
        if (logs.size > 365) logs = logs.take(365)
        // MistakeBookService merges this session's results into the current subject's mistake
        // book.
        mistakeBook = MistakeBookService.applySession(mistakeBook, fromWords, subject)
        viewModelScope.launch {
            repository.saveLogs(subject, logs)
            repository.saveMistakeBook(subject, mistakeBook)
        }
    }

    fun removeLog(id: String) {
        logs = logs.filter { it.id != id }
        viewModelScope.launch { repository.saveLogs(subject, logs) }
    }

    fun clearLogs() {
        logs = emptyList()
        viewModelScope.launch { repository.saveLogs(subject, logs) }
    }

    fun removeMistakeWord(word: String) {
        val key = DictionaryService.normalize(word, subject)
        // Entries are compared by their normalized form, so every entry that normalizes to the
        // same key is removed.
        mistakeBook = mistakeBook.filter { DictionaryService.normalize(it.word, subject) != key }
        viewModelScope.launch { repository.saveMistakeBook(subject, mistakeBook) }
    }

    fun clearMistakeBook() {
        mistakeBook = emptyList()
        viewModelScope.launch { repository.saveMistakeBook(subject, mistakeBook) }
    }

    fun resetSettings() {
        // Defaults depend on the subject: Chinese gets a slower speech rate and the cream theme.
        settings = if (subject == StudySubject.CHINESE) {
            AppSettings(speechRate = 0.42f, colorTheme = ColorTheme.CREAM)
        } else {
            AppSettings(speechRate = 0.48f)
        }
        persistSettings()
    }

    fun isAnswerCorrect(input: String, answer: String): Boolean =
        DictionaryService.isAnswerCorrect(input, answer, subject)

    suspend fun speakWord(text: String) {
        // Suspends for as long as TtsService.speak does.
        tts.speak(text)
    }
    fun stopSpeech() = tts.stop()

    override fun onCleared() {
        // The speech engine is released before the ViewModel finishes clearing.
        tts.shutdown()
        super.onCleared()
    }
}
