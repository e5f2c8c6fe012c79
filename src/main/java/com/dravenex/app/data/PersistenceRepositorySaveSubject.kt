/*
 * Stores the subject's name string under the shared global subject key, replacing any previously
 * saved subject.
 */
package com.dravenex.app.data

import androidx.datastore.preferences.core.MutablePreferences

class PersistenceRepositorySaveSubject(

    private val subject: StudySubject,

) {

    operator fun invoke(preferences: MutablePreferences) {

        preferences[PersistenceRepository.GlobalKeys.subject] = subject.name

    }

}
