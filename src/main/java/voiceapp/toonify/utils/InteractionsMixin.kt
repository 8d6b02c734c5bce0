/*
 * Fragment and Context extensions that hand work to other apps through implicit intents: share
 * choosers for a picture or text, a store page, an email draft and a URL viewer. openStorePage and
 * sendEmail build their URIs from LocalConfig patterns, and openStorePage reaches the viewer
 * through the private openUrl. registerActivityResultIntent creates the launcher that sharePicture
 * can take, so that a share's outcome reaches a ResultListener.
 */
package voiceapp.toonify.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import voiceapp.toonify.config.LocalConfig

/**
 * Registers a result listener of a startActivityForResult for the fragment.
 *
 * @return an [ActivityResultLauncher] that starts an an Intent passed to its [ActivityResultLauncher.launch] method.
 */
fun Fragment.registerActivityResultIntent(resultListener: ResultListener): ActivityResultLauncher<Intent> {
    // Like any registerForActivityResult call, this must run before the fragment is created, for
    // example in a field initializer or onCreate.
    return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Any result code other than RESULT_OK, a cancel included, goes to onFail, and its data
        // intent is dropped.
        if (it.resultCode == Activity.RESULT_OK) {
            resultListener.onSuccess(it.data)
        } else {
            resultListener.onFail()
        }
    }
}

/**
 * Shares a specified picture and it's text description with other apps (social nets, messengers, mails, etc.).
 */
fun Fragment.sharePicture(pictureUri: Uri, text: String, launcher: ActivityResultLauncher<Intent>?) {
    val shareIntent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "image/*"
        putExtra(Intent.EXTRA_STREAM, pictureUri)
        putExtra(Intent.EXTRA_TEXT, text)
    }

    val chooserIntent = Intent.createChooser(shareIntent, null)

    // With a launcher, the chooser's outcome reaches the registered listener; without one, the
    // chooser is started and its result is ignored.
    if (launcher != null) {
        launcher.launch(chooserIntent)
    } else {
        startActivity(chooserIntent)
    }
}

/**
 * Shares a specified text with other apps (social nets, messengers, mails, etc.).
 */
fun Context.shareText(text: String) {
    val shareIntent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }

    val chooserIntent = Intent.createChooser(shareIntent, null)

    startActivity(chooserIntent)
}

fun Context.openStorePage(packageName: String = this.packageName, utm: String = "") {
    // A non-empty utm always takes the site URI, and utm is appended unchanged after the formatted
    // package name.
    if (utm.isNotEmpty()) {
        val marketUrl = String.format(LocalConfig.PATTERN_PLAY_STORE_SITE_URI, packageName)

        openUrl(marketUrl + utm)
    } else {
        try {
            val marketUrl = String.format(LocalConfig.PATTERN_PLAY_STORE_APP_URI, packageName)

            openUrl(marketUrl)
        } catch (anfe: ActivityNotFoundException) {
            // This runs when no app handles the app URI; an ActivityNotFoundException from this
            // second attempt is not caught.
            val marketUrl = String.format(LocalConfig.PATTERN_PLAY_STORE_SITE_URI, packageName)

            openUrl(marketUrl)
        }
    }
}

fun Context.sendEmail(mailto: String, subject: String) {
    val intent = Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse(String.format(LocalConfig.PATTERN_EMAIL_URI, mailto, subject))
    }

    startActivity(intent)
}

private fun Context.openUrl(url: String) {
    val uri = Uri.parse(url)
    val intent = Intent(Intent.ACTION_VIEW, uri)

    startActivity(intent)
}
