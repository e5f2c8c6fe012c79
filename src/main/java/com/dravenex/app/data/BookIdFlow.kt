/*
 * Turns a preferences flow into a stream of the stored book id for one study subject.
 */
package com.dravenex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BookIdFlow(
    private val flow: Flow<Preferences>,
    private val repository: PersistenceRepository,
    private val subject: StudySubject,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // The key is fetched from the repository again for each upstream snapshot, and null is
        // emitted when that subject has no bookId stored.
        flow.collect { prefs ->
            collector.emit(prefs[repository.keys(subject).bookId])
        }
    }
}
