/*
 * Holds a one-shot flag for showing the subscription start screen. Observers must call
 * onShowStartSubsComplete after reacting, or the true value is delivered again to new observers.
 */
package voiceapp.toonify.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SubsViewModel: ViewModel() {
    private val _eventShowStartSubs = MutableLiveData(false)
    val eventShowStartSubs: LiveData<Boolean>
        get() = _eventShowStartSubs


    fun onShowStartSubs() {
        _eventShowStartSubs.value = true
    }

    fun onShowStartSubsComplete() {
        _eventShowStartSubs.value = false
    }
}
