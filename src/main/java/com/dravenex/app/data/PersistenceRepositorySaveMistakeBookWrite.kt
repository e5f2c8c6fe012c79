/*
 * Stores the full MistakeWord list as a single JSON string under the given key, overwriting the
 * old entry, so each call must pass the complete list.
 */
package com.dravenex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.serialization.encodeToString

class PersistenceRepositorySaveMistakeBookWrite(

    private val key: Preferences.Key<String>,

    private val repository: PersistenceRepository,

    private val value: List<MistakeWord>,

) {

    operator fun invoke(preferences: MutablePreferences) {

        preferences[key] = with(repository.json) { encodeToString<List<MistakeWord>>(value) }

    }

}
