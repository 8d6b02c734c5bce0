/*
 * Context extensions that build and show AlertDialogs with one, two or three buttons, each wired
 * to a listener the caller supplies. All of them set cancelable to false, so back presses and
 * outside touches do not close them and a button tap is the way out. The one-button builder backs
 * the two canned alerts at the end. Those alerts load their message and OK label from string
 * resources and dismiss on tap.
 */
package voiceapp.toonify.utils

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import voiceapp.toonify.R

/**
 * The receiver is the Context the builder uses to create the dialog window. The message has no
 * title.
 */
fun Context.showDialogWithOneBtn(message : String, btnText: String, onBtnClickListener: DialogInterface.OnClickListener) {
    val builder = AlertDialog.Builder(this)
    builder.setMessage(message)
    builder.setCancelable(false)
    builder.setPositiveButton(
        btnText,
        onBtnClickListener
    )
    val alert = builder.create()
    alert.show()
}

/**
 * This is the only variant that sets a title. The positive and negative listeners are separate, so
 * each must handle its own outcome.
 */
fun Context.showDialogWithTwoBtn(title: String, message : String,
                                 positiveBtnText: String,
                                 negativeBtnText: String,
                                 onPositiveBtnClickListener: DialogInterface.OnClickListener,
                                 onNegativeBtnClickListener: DialogInterface.OnClickListener) {
    val builder = AlertDialog.Builder(this)
    builder.setTitle(title)
    builder.setMessage(message)
    builder.setCancelable(false)
    builder.setPositiveButton(
        positiveBtnText,
        onPositiveBtnClickListener
    )
    builder.setNegativeButton(
        negativeBtnText,
        onNegativeBtnClickListener
    )
    val alert = builder.create()
    alert.show()
}

/**
 * This three-button variant shows no title. It adds a neutral button alongside the positive and
 * negative ones, each with its own listener.
 */
fun Context.showDialogWithThreeBtn(message: String, positiveBtnText: String,
                                   neutralBtnText: String,
                                   negativeBtnText: String,
                                   onPositiveBtnClickListener: DialogInterface.OnClickListener,
                                   onNeutralBtnClickListener: DialogInterface.OnClickListener,
                                   onNegativeBtnClickListener: DialogInterface.OnClickListener) {
    val builder = AlertDialog.Builder(this)
    builder.setMessage(message)
    builder.setCancelable(false)
    builder.setPositiveButton(
        positiveBtnText,
        onPositiveBtnClickListener
    )
    builder.setNeutralButton(
        neutralBtnText,
        onNeutralBtnClickListener
    )
    builder.setNegativeButton(
        negativeBtnText,
        onNegativeBtnClickListener
    )
    builder.create()
    builder.show()
}

fun Context.showFeatureUnsupportedAlert() {
    // The lambda is SAM-converted to DialogInterface.OnClickListener. The button index is ignored
    // and the dialog is simply dismissed.
    showDialogWithOneBtn(
        getString(R.string.alert_feature_unsupported),
        getString(R.string.basic_ok),
        onBtnClickListener = { dialog, _ ->
            dialog.dismiss()
        }
    )
}

/**
 * This follows the same pattern as the unsupported-feature alert; only the message resource
 * differs.
 */
fun Context.showBillingErrorAlert() {
    showDialogWithOneBtn(
        getString(R.string.alert_billing_error),
        getString(R.string.basic_ok),
        onBtnClickListener = { dialog, _ ->
            dialog.dismiss()
        }
    )
}
