/*
 * Navigates only while the given destination is current, so a repeated call made after leaving it
 * doesn't run the action from another destination.
 */
package voiceapp.toonify.utils

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

fun Fragment.navigate(currentDestination: Int, actionId: Int, args: Bundle) {
    val navController = findNavController()

    if (navController.currentDestination?.id == currentDestination) {
        navController.navigate(actionId, args)
    }
}
