/*
 * Holds a one-shot reward event that carries the picture Uri, where null means nothing is pending.
 * Observers must call onUserEarnRewardComplete after handling it, or LiveData redelivers the Uri
 * to later observers.
 */
package voiceapp.toonify.viewmodel

import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class AdsViewModel: ViewModel() {
    private val _eventUserEarnReward = MutableLiveData<Uri?>(null)
    val eventUserEarnReward: LiveData<Uri?>
        get() = _eventUserEarnReward

    fun onUserEarnReward(userPictureUri: Uri) {
        _eventUserEarnReward.value = userPictureUri
    }

    fun onUserEarnRewardComplete() {
        _eventUserEarnReward.value = null
    }
}
