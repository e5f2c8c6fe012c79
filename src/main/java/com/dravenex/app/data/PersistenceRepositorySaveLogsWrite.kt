/*
 * Encodes the whole DictationLog list to JSON with the repository's Json and writes it as one
 * string under the given key; an empty list becomes [].
 */
package com.dravenex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.serialization.encodeToString

class PersistenceRepositorySaveLogsWrite(

    private val key: Preferences.Key<String>,

    private val repository: PersistenceRepository,

    private val value: List<DictationLog>,

) {

    operator fun invoke(preferences: MutablePreferences) {

        preferences[key] = with(repository.json) { encodeToString<List<DictationLog>>(value) }

    }

}
