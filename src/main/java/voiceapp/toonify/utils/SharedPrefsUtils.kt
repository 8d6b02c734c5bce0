/*
 * Stores in the app's default shared preferences whether the app was rated and, for each scan
 * mode, the last scan day and scan count. Each accessor maps a mode string to a string-resource
 * key with a when expression, and any mode that matches none of the ScanningViewModel constants
 * falls to the anime keys. Keys are read through getString, so renaming a resource string orphans
 * values already saved.
 */
package voiceapp.toonify.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import voiceapp.toonify.R
import voiceapp.toonify.viewmodel.ScanningViewModel

/**
 * Returns false until setAppRated(true) has been stored.
 */
fun Context.isAppRated(): Boolean {
    return getSharedPreferences().getBoolean(
        getString(R.string.shared_prefs_key_is_app_rated),
        false
    )
}

fun Context.setAppRated(isAppRated: Boolean) {
    getSharedPreferences().edit()
        .putBoolean(getString(R.string.shared_prefs_key_is_app_rated), isAppRated)
        .apply()
}

/**
 * Returns "none" when nothing was stored for the mode yet, so callers must treat that value as a
 * sentinel and not as a day.
 */
fun Context.getLastScanDay(mode: String): String {
    val keyId = when (mode) {
        ScanningViewModel.MODE_TOON -> R.string.shared_prefs_key_last_scan_day_toon
        ScanningViewModel.MODE_PENCIL -> R.string.shared_prefs_key_last_scan_day_pencil
        ScanningViewModel.MODE_TOON2 -> R.string.shared_prefs_key_last_scan_day_toon2
        ScanningViewModel.MODE_SPECIAL -> R.string.shared_prefs_key_last_scan_day_special
        else -> R.string.shared_prefs_key_last_scan_day_anime
    }
    // The elvis keeps the result non-null, because getString is declared nullable even when it is
    // given a default.
    return getSharedPreferences().getString(
        getString(keyId),
        "none"
    ) ?: "none"
}

/**
 * Returns 0 for a mode that was never written. The mode mapping here must match the one in
 * setLastScanDayAndScanCount, or counts would be read from a different key than the one they were
 * written to.
 */
fun Context.getScanCount(mode: String): Long {
    val keyId = when (mode) {
        ScanningViewModel.MODE_TOON -> R.string.shared_prefs_key_scan_count_toon
        ScanningViewModel.MODE_PENCIL -> R.string.shared_prefs_key_scan_count_pencil
        ScanningViewModel.MODE_TOON2 -> R.string.shared_prefs_key_scan_count_toon2
        ScanningViewModel.MODE_SPECIAL -> R.string.shared_prefs_key_scan_count_special
        else -> R.string.shared_prefs_key_scan_count_anime
    }
    return getSharedPreferences().getLong(
        getString(keyId),
        0
    )
}

fun Context.setLastScanDayAndScanCount(lastScanDay: String, scanCount: Long, mode: String) {
    val lastScanDayKeyId = when (mode) {
        ScanningViewModel.MODE_TOON -> R.string.shared_prefs_key_last_scan_day_toon
        ScanningViewModel.MODE_PENCIL -> R.string.shared_prefs_key_last_scan_day_pencil
        ScanningViewModel.MODE_TOON2 -> R.string.shared_prefs_key_last_scan_day_toon2
        ScanningViewModel.MODE_SPECIAL -> R.string.shared_prefs_key_last_scan_day_special
        else -> R.string.shared_prefs_key_last_scan_day_anime
    }
    val scanCountKeyId = when (mode) {
        ScanningViewModel.MODE_TOON -> R.string.shared_prefs_key_scan_count_toon
        ScanningViewModel.MODE_PENCIL -> R.string.shared_prefs_key_scan_count_pencil
        ScanningViewModel.MODE_TOON2 -> R.string.shared_prefs_key_scan_count_toon2
        ScanningViewModel.MODE_SPECIAL -> R.string.shared_prefs_key_scan_count_special
        else -> R.string.shared_prefs_key_scan_count_anime
    }
    // Both values go through one editor, so they are applied together. apply updates the in-memory
    // preferences at once and writes to disk in the background.
    getSharedPreferences().edit()
        .putString(getString(lastScanDayKeyId), lastScanDay)
        .putLong(getString(scanCountKeyId), scanCount)
        .apply()
}

/**
 * Uses the default preferences file, which is the same file that androidx preference screens use.
 */
private fun Context.getSharedPreferences(): SharedPreferences {
    return PreferenceManager.getDefaultSharedPreferences(this)
}
