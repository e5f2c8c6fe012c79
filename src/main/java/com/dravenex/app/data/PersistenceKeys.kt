/*
 * Builds the string preference keys for one study subject, and puts each key under a
 * subject-specific prefix so both subjects can share one store.
 */
package com.dravenex.app.data

import androidx.datastore.preferences.core.stringPreferencesKey

class PersistenceKeys(subject: StudySubject) {
    /**
     * The when covers both subjects, so it needs no else branch; for example, ENGLISH gives keys
     * such as en.dictation.settings.
     */
    private val prefix = when (subject) {
        StudySubject.ENGLISH -> "en.dictation"
        StudySubject.CHINESE -> "cn.dictation"
    }

    val settings = stringPreferencesKey("$prefix.settings")
    val bookId = stringPreferencesKey("$prefix.bookId")
    val cursors = stringPreferencesKey("$prefix.cursors")
    val todayPlan = stringPreferencesKey("$prefix.todayPlan")
    val logs = stringPreferencesKey("$prefix.logs")
    val mistakeBook = stringPreferencesKey("$prefix.mistakeBook")
}
