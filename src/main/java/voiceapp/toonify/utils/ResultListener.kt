/*
 * Receives an activity result: the data intent on RESULT_OK, otherwise onFail.
 */
package voiceapp.toonify.utils

import android.content.Intent

interface ResultListener {
    fun onSuccess(intent: Intent?)
    fun onFail()
}
