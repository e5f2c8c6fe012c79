/*
 * Serializes a map of string keys to integer cursors to JSON with the repository's Json and stores
 * it under one preferences key, replacing any earlier value.
 */
package com.dravenex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.serialization.encodeToString

class PersistenceRepositorySaveCursorsWrite(

    private val key: Preferences.Key<String>,

    private val repository: PersistenceRepository,

    private val value: Map<String, Int>,

) {

    operator fun invoke(preferences: MutablePreferences) {

        preferences[key] = with(repository.json) { encodeToString<Map<String, Int>>(value) }

    }

}
