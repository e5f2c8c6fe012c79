/*
 * Maps each preferences snapshot from the upstream flow to the string stored under one key.
 */
package com.dravenex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReadFlow(
    private val flow: Flow<Preferences>,
    private val key: Preferences.Key<String>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Null is emitted while the key is unset.
        flow.collect { prefs ->
            collector.emit(prefs[key])
        }
    }
}
