package com.lorvirix.axon.utils

import com.lorvirix.axon.flask.utils.toLocale
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

class DateTimeFormatFactory(private val preferredLocale: () -> String?) {

    /** Formats a date as the server sends it (yyyy-MM-dd) in the style and the preferred locale. */
    fun formatDateOnlyFromResponse(style: FormatStyle, date: String): String =
        DateTimeFormatter.ofLocalizedDate(style)
            .withLocale(preferredLocale()?.toLocale() ?: Locale.getDefault())
            .format(LocalDate.parse(date))
}
