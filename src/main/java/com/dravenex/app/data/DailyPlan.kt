/*
 * Serializable one-day word plan drawn from a book; isToday holds only when date exactly equals
 * DateUtils.todayKey().
 */
package com.dravenex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DailyPlan(
    val date: String,
    val bookId: String,
    val bookName: String,
    val source: PlanSource,
    val words: List<PlanWord>,
    val completedCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val ocrNote: String? = null
) {
    fun isToday(): Boolean = date == DateUtils.todayKey()
}
