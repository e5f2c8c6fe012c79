/*
 * Writes AppSettings as one JSON string under the given key, encoded by the repository's Json so
 * that instance's configuration and serializers module apply.
 */
package com.dravenex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.serialization.encodeToString

class PersistenceRepositorySaveSettingsWrite(

    private val key: Preferences.Key<String>,

    private val repository: PersistenceRepository,

    private val value: AppSettings,

) {

    operator fun invoke(preferences: MutablePreferences) {

        preferences[key] = with(repository.json) { encodeToString<AppSettings>(value) }

    }

}
