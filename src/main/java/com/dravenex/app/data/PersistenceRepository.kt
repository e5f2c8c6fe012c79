package com.dravenex.app.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class PersistenceRepository(private val context: Context) {

    /**
     * Unknown fields in stored JSON are skipped so older data still decodes, and defaults are
     * written so every field is saved.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private object GlobalKeys {
        val subject = stringPreferencesKey("dictation.assistant.subject")
    }

    // Preference keys are scoped per study subject.
    private fun keys(subject: StudySubject) = object {
        val settings = stringPreferencesKey("dictation.assistant.${subject.name}.settings")
        val bookId = stringPreferencesKey("dictation.assistant.${subject.name}.bookId")
        val cursors = stringPreferencesKey("dictation.assistant.${subject.name}.cursors")
        val todayPlan = stringPreferencesKey("dictation.assistant.${subject.name}.todayPlan")
        val logs = stringPreferencesKey("dictation.assistant.${subject.name}.logs")
        val mistakeBook = stringPreferencesKey("dictation.assistant.${subject.name}.mistakeBook")
    }

    suspend fun loadSubject(): StudySubject {
        val raw = context.dataStore.data.map { it[GlobalKeys.subject] }.first()
        // A missing or unknown stored name makes valueOf throw, so it falls back to CHINESE
        // instead of failing.
        return runCatching { StudySubject.valueOf(raw ?: "") }.getOrDefault(StudySubject.CHINESE)
    }

    suspend fun saveSubject(subject: StudySubject) {
        context.dataStore.edit { it[GlobalKeys.subject] = subject.name }
    }

    suspend fun loadSettings(subject: StudySubject): AppSettings {
        // Used only when nothing decodable is stored for this subject.
        val fallback =
            if (subject == StudySubject.CHINESE) {
                AppSettings(ttsSpeed = 0.42f, uiTheme = ColorTheme.CREAM)
            } else {
                AppSettings(ttsSpeed = 0.48f)
            }
        return read(keys(subject).settings, fallback)
    }

    suspend fun saveSettings(subject: StudySubject, settings: AppSettings) =
        write(keys(subject).settings, settings)

    suspend fun loadBook(subject: StudySubject): BookSource {
        val raw = context.dataStore.data.map { it[keys(subject).bookId] }.first()
        // A stored book that no longer exists or belongs to another subject is replaced by that
        // subject's default.
        return raw.let { runCatching { BookSource.valueOf(it ?: "") }.getOrNull() }
            .takeIf { it?.subject == subject }
            ?: BookSource.defaultFor(subject)
    }

    suspend fun saveBook(subject: StudySubject, book: BookSource) {
        context.dataStore.edit { it[keys(subject).bookId] = book.name }
    }

    suspend fun loadCursors(subject: StudySubject): Map<String, Int> =
        read(keys(subject).cursors, emptyMap())

    suspend fun saveCursors(subject: StudySubject, cursors: Map<String, Int>) =
        write(keys(subject).cursors, cursors)

    suspend fun loadTodayPlan(subject: StudySubject): DailyPlan? =
        readNullable(keys(subject).todayPlan)

    suspend fun saveTodayPlan(subject: StudySubject, plan: DailyPlan) {
        val key = keys(subject).todayPlan
        context.dataStore.edit { it[key] = json.encodeToString(plan) }
    }

    suspend fun loadLogs(subject: StudySubject): List<DictationLog> =
        read(keys(subject).logs, emptyList())

    suspend fun saveLogs(subject: StudySubject, logs: List<DictationLog>) =
        write(keys(subject).logs, logs)

    suspend fun loadMistakeBook(subject: StudySubject): List<MistakeWord> =
        read(keys(subject).mistakeBook, emptyList())

    suspend fun saveMistakeBook(subject: StudySubject, items: List<MistakeWord>) =
        write(keys(subject).mistakeBook, items)

    private suspend inline fun <reified T> read(key: Preferences.Key<String>, default: T): T {
        // Reads one snapshot and does not follow later changes.
        val raw = context.dataStore.data.map { it[key] }.first() ?: return default
        // Corrupt or incompatible JSON yields the default instead of throwing, which drops the
        // stored value on the next save.
        return runCatching { json.decodeFromString<T>(raw) }.getOrDefault(default)
    }

    private suspend inline fun <reified T> readNullable(key: Preferences.Key<String>): T? {
        val raw = context.dataStore.data.map { it[key] }.first() ?: return null
        // A plan that fails to decode is treated the same as no plan.
        return runCatching { json.decodeFromString<T?>(raw) }.getOrNull()
    }

    private suspend inline fun <reified T> write(key: Preferences.Key<String>, value: T) {
        context.dataStore.edit { it[key] = json.encodeToString(value) }
    }
}
