package voiceapp.toonify.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateUtils {
    companion object {
        /**
         * The date is in UTC, so near midnight it can differ from the local calendar day.
         */
        fun getCurrentDayInSimpleFormat(): String {
            val c: Date = Calendar.getInstance().time
            val df = SimpleDateFormat("dd.MM.yyyy", Locale.US)
            df.timeZone = TimeZone.getTimeZone("UTC")
            return df.format(c)
        }
    }
}
