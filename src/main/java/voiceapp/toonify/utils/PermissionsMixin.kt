package voiceapp.toonify.utils

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import voiceapp.toonify.R

/**
 * Checks permissions for a fragment.
 *
 * @return true if the specified permissions are granted and false otherwise.
 */
fun Fragment.checkPermissions(permissions: Array<String>): Boolean {
    // An empty array returns true.
    for (permission in permissions) {
        val context = requireContext()

        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }

    return true
}

/**
 * Registers permissions request for the fragment.
 *
 * @param onGrantedListener called when all the required permissions are granted.
 *
 * @return an [ActivityResultLauncher] that starts an an Intent passed to its [ActivityResultLauncher.launch] method.
 */
fun Fragment.registerPermissionsRequest(onGrantedListener: () -> Unit): ActivityResultLauncher<Array<String>> {
    return registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val granted = permissions.entries.all { it.value } || permissions.isEmpty()

        // An empty result counts as granted; a single denied permission shows the alert instead.
        if (granted) {
            onGrantedListener()
        } else {
            val context = requireContext()
            val message = getString(R.string.alert_no_permissions)
            val positiveButton = getString(R.string.basic_ok)

            // The dialog only closes; the request is not repeated, and onGrantedListener is not
            // called.
            context.showDialogWithOneBtn(message, positiveButton) { dialog, _ ->
                dialog.dismiss()
            }
        }
    }
}
