/*
 * Generic preference writer: holds a key, a value and a KSerializer for it, and on invoke encodes
 * the value with the repository's Json and overwrites that key.
 */
package com.dravenex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

class PersistenceRepositoryWrite<T>(

    private val key: Preferences.Key<String>,

    private val repository: PersistenceRepository,

    private val value: T,

    private val serializer: KSerializer<T>,

) {

    operator fun invoke(preferences: MutablePreferences) {
        preferences[key] = with(repository.json) {
            encodeToString(
                serializer,
                value,
            )
        }
    }

    /**
     * Lets callers omit the serializer. The lookup runs when the writer is built, so a type
     * without a serializer throws there, before any preferences are edited.
     */
    companion object {
        // The serializer for T is looked up in the repository's serializers module.
        inline operator fun <reified T> invoke(
            key: Preferences.Key<String>,
            repository: PersistenceRepository,
            value: T,
        ): PersistenceRepositoryWrite<T> = PersistenceRepositoryWrite(
            key,
            repository,
            value,
            repository.json.serializersModule.serializer<T>(),
        )
    }

}
