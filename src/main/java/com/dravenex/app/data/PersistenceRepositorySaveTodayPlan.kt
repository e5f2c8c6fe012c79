/*
 * Saves or clears the day's plan under the given key: a plan is written as JSON, while null
 * removes the entry so later reads find no key.
 */
package com.dravenex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.serialization.encodeToString

class PersistenceRepositorySaveTodayPlan(

    private val plan: DailyPlan?,

    private val key: Preferences.Key<String>,

    private val repository: PersistenceRepository,

) {

    operator fun invoke(prefs: MutablePreferences) {

        if (plan == null) prefs.remove(key)

        else prefs[key] = with(repository.json) { encodeToString<DailyPlan>(plan) }

    }

}
