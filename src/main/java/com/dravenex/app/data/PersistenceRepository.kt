/*
 * Stores the selected study subject, plus each subject's settings, book choice, cursors, today's
 * plan, logs and mistake book, in one Preferences DataStore. Each load takes the first snapshot of
 * the store's data and falls back to a default when the entry is missing or cannot be parsed. Each
 * save runs inside a DataStore edit transaction. Per-subject keys come from PersistenceKeys built
 * for that subject, so each subject's data is stored apart from the others.
 */
package com.dravenex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/** The app's one Preferences DataStore; every subject's data lives in it. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "dictation_assistant")

class PersistenceRepository(private val context: Context) {

    // ignoreUnknownKeys lets stored JSON with extra fields still decode, and encodeDefaults also
    // writes fields that hold their default values.
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // The subject key is shared by all subjects, unlike the per-subject keys from keys().
    internal object GlobalKeys {
        val subject = stringPreferencesKey("dictation.assistant.subject")
    }

    // Preference keys are scoped per study subject.
    internal fun keys(subject: StudySubject) = PersistenceKeys(subject)

    suspend fun loadSubject(): StudySubject {
        val raw = SubjectFlow(context.dataStore.data).first()
        // A missing value becomes an empty name, which valueOf rejects, so a missing or unknown
        // name falls back to CHINESE.
        return runCatching { StudySubject.valueOf(raw ?: "") }.getOrDefault(StudySubject.CHINESE)
    }

    suspend fun saveSubject(subject: StudySubject) {
        context.dataStore.edit { PersistenceRepositorySaveSubject(subject)(it) }
    }

    suspend fun loadSettings(subject: StudySubject): AppSettings {
        // Chinese defaults to a slower 0.42 speech rate and the CREAM theme, while other subjects
        // use 0.48 and AppSettings' default theme.
        val fallback =
            if (subject == StudySubject.CHINESE) {
                AppSettings(speechRate = 0.42f, colorTheme = ColorTheme.CREAM)
            } else {
                AppSettings(speechRate = 0.48f)
            }
        return read(keys(subject).settings, fallback)
    }

    suspend fun saveSettings(subject: StudySubject, settings: AppSettings) {
        val key = keys(subject).settings
        context.dataStore.edit { PersistenceRepositorySaveSettingsWrite(key, this, settings)(it) }
    }

    suspend fun loadBook(subject: StudySubject): BookSource {
        val raw = BookIdFlow(context.dataStore.data, this, subject).first()
        // The stored name must parse to a BookSource that belongs to this subject. If it names
        // another subject's book, takeIf yields null and BookSource.defaultFor(subject) is used.
        return raw.let { runCatching { BookSource.valueOf(it ?: "") }.getOrNull() }
            .takeIf { it?.subject == subject }
            ?: BookSource.defaultFor(subject)
    }

    suspend fun saveBook(subject: StudySubject, book: BookSource) {
        // Stores the enum name, which loadBook parses back with valueOf.
        context.dataStore.edit { it[keys(subject).bookId] = book.name }
    }

    // Missing or undecodable cursors give an empty map.
    suspend fun loadCursors(subject: StudySubject): Map<String, Int> =
        read(keys(subject).cursors, emptyMap())

    suspend fun saveCursors(subject: StudySubject, cursors: Map<String, Int>) {
        val key = keys(subject).cursors
        context.dataStore.edit { PersistenceRepositorySaveCursorsWrite(key, this, cursors)(it) }
    }

    suspend fun loadTodayPlan(subject: StudySubject): DailyPlan? =
        readNullable(keys(subject).todayPlan)

    suspend fun saveTodayPlan(subject: StudySubject, plan: DailyPlan?) {
        val key = keys(subject).todayPlan
        context.dataStore.edit { PersistenceRepositorySaveTodayPlan(plan, key, this)(it) }
    }

    suspend fun loadLogs(subject: StudySubject): List<DictationLog> =
        read(keys(subject).logs, emptyList())

    suspend fun saveLogs(subject: StudySubject, logs: List<DictationLog>) {
        val key = keys(subject).logs
        context.dataStore.edit { PersistenceRepositorySaveLogsWrite(key, this, logs)(it) }
    }

    suspend fun loadMistakeBook(subject: StudySubject): List<MistakeWord> =
        read(keys(subject).mistakeBook, emptyList())

    suspend fun saveMistakeBook(subject: StudySubject, items: List<MistakeWord>) {
        val key = keys(subject).mistakeBook
        context.dataStore.edit { PersistenceRepositorySaveMistakeBookWrite(key, this, items)(it) }
    }

    private suspend inline fun <reified T> read(key: Preferences.Key<String>, default: T): T {
        // A missing key returns the default without decoding.
        val raw = ReadFlow(context.dataStore.data, key).first() ?: return default
        // Any decode failure also yields the default instead of throwing.
        return runCatching { json.decodeFromString<T>(raw) }.getOrDefault(default)
    }

    private suspend inline fun <reified T> readNullable(key: Preferences.Key<String>): T? {
        val raw = ReadNullableFlow(context.dataStore.data, key).first() ?: return null
        // Decoding as T? lets a stored JSON null come back as null. A decode failure also gives
        // null, so it looks the same as an absent entry.
        return runCatching { json.decodeFromString<T?>(raw) }.getOrNull()
    }

    private suspend inline fun <reified T> write(key: Preferences.Key<String>, value: T) {
        context.dataStore.edit { PersistenceRepositoryWrite(key, this, value)(it) }
    }
}
