/*
 * Date and text helpers: today's date as dd.MM.yyyy in UTC, subscription periods in ISO 8601 form
 * turned into localized labels, and a timestamp. The timestamp follows the LocalConfig pattern and
 * uses the default locale.
 */
package voiceapp.toonify.utils

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import voiceapp.toonify.R
import voiceapp.toonify.config.LocalConfig

class DateUtils {
    companion object {
        fun getCurrentDayInSimpleFormat(): String {
            val c: Date = Calendar.getInstance().time
            val df = SimpleDateFormat("dd.MM.yyyy", Locale.US)
            // The date is in UTC, not the device zone, so near midnight it can differ from the
            // user's local day.
            df.timeZone = TimeZone.getTimeZone("UTC")
            return df.format(c)
        }
    }
}

fun Context.convertIso8601SubsPeriodToReadableString(periodIso : String?) : String {
    // Only these five period codes are mapped. Null or any other code, such as "P2W", returns an
    // empty string.
    when (periodIso) {
        "P1W" -> {
            return getString(R.string.period_week)
        }
        "P1M" -> {
            return getString(R.string.period_month)
        }
        "P3M" -> {
            return getString(R.string.period_month_3)
        }
        "P6M" -> {
            return getString(R.string.period_month_6)
        }
        "P1Y" -> {
            return getString(R.string.period_year)
        }
    }
    return ""
}

fun getTimeStamp() : String {
    // The pattern comes from LocalConfig, and the default locale shapes the output, so it can vary
    // with the device language.
    val dateFormat =  SimpleDateFormat(LocalConfig.PATTERN_TIME_STAMP, Locale.getDefault())
    return dateFormat.format(Date())
}
