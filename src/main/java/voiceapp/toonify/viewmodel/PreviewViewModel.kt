/*
 * Drives a timed progress bar while a filter runs. startPercentageProgressBar ticks from 0 up to
 * TRANSFORMATION_DELAY_MAX_PROGRESS over a number of seconds set in Remote Config, and
 * finishPercentageProgressBar then jumps to 100.
 */
package voiceapp.toonify.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import voiceapp.toonify.config.LocalConfig

class PreviewViewModel: ViewModel() {
    private val _eventUpdateProgressBar = MutableLiveData(0)
    val eventUpdateProgressBar: LiveData<Int>
        get() = _eventUpdateProgressBar


    suspend fun startPercentageProgressBar()  {
        val delaySec = FirebaseRemoteConfig.getInstance().getLong(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_FILTER_DELAY_SECONDS).toInt()
        val stepsPerSecond = LocalConfig.TRANSFORMATION_DELAY_FREQUENCY
        // Set directly, so the caller must be on the main thread. The loop posts instead because
        // it runs on the IO dispatcher.
        _eventUpdateProgressBar.value = 0

        if (delaySec > 0) {
            withContext(Dispatchers.IO) {
                val stepInterval = 1000L / stepsPerSecond
                // The range is inclusive. At 3 seconds and 10 steps per second it runs 31 ticks of
                // 100 ms, posting i*MAX/30 with integer division and ending exactly at MAX. A
                // delay of 0 or less leaves the bar at 0.
                for (i in 0..delaySec * stepsPerSecond) {
                    delay(stepInterval)
                    // 0.. 70
                    _eventUpdateProgressBar.postValue(
                        i * LocalConfig.TRANSFORMATION_DELAY_MAX_PROGRESS / (delaySec * stepsPerSecond)
                    )
                }
            }
        }
    }

    suspend fun finishPercentageProgressBar() {
        _eventUpdateProgressBar.value = 100
        delay(LocalConfig.SMOOTH_DELAY_MILLISECONDS)
    }
}
