/*
 * Streams the globally stored subject as a raw string, with one emission for each upstream
 * preferences snapshot.
 */
package com.dravenex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubjectFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Emits null whenever no subject is stored.
        flow.collect { prefs ->
            collector.emit(prefs[PersistenceRepository.GlobalKeys.subject])
        }
    }
}
