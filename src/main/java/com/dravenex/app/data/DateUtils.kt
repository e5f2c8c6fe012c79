/*
 * Formats dates as fixed US-locale year-month-day strings used as day keys.
 */
package com.dravenex.app.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    private val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    fun todayKey(): String = formatter.format(Date())

    fun keyFrom(date: Date): String = formatter.format(date)
}
