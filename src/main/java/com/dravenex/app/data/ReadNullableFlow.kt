/*
 * Maps each upstream preferences snapshot to the string under the given key, and emits null when
 * that key holds no value.
 */
package com.dravenex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReadNullableFlow(
    private val flow: Flow<Preferences>,
    private val key: Preferences.Key<String>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect { prefs ->
            collector.emit(prefs[key])
        }
    }
}
