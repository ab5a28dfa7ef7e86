/*
 * Small date helpers that give the current instant as a Date, a server timestamp string with a
 * numeric zone offset, and the current Unix time in whole seconds.
 */
package com.garlano.mytuner.dataprovider.helpers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

object DateTimeHelpers {

    @JvmStatic
    fun getCurrentDate(): Date {
        val currDate = Date()
        val calendar: Calendar = GregorianCalendar(Locale.UK)
        calendar.time = currDate
        return calendar.time
    }

    @JvmStatic
    fun formatDateToServer(date: Date?): String {
        // A null date gives an empty string rather than throwing.
        return if (date == null) "" else SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).format(date)
    }

    @JvmStatic
    fun getCurrentTimeInSeconds(): Long = System.currentTimeMillis() / 1000L
}
