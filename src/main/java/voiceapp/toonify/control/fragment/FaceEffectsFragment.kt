/*
 * Promotes a separate face-effects app. The single install button logs an analytics event and then
 * opens the store page for that app's package, passing a UTM tag.
 */
package voiceapp.toonify.control.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import voiceapp.toonify.R
import voiceapp.toonify.config.LocalConfig
import voiceapp.toonify.utils.openStorePage

class FaceEffectsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_face_effects, container, false)

        view.findViewById<Button>(R.id.install_btn)
            .setOnClickListener {
                Firebase.analytics.logEvent(LocalConfig.FIREBASE_ANALYTICS_EVENT_FACE_EFFECTS_INSTALL, null)
                // The context is null once the fragment is detached. The safe call then skips
                // opening the store, even though the event above has already been logged.
                context?.openStorePage(
                    LocalConfig.PACKAGE_FACE_EFFECTS,
                    LocalConfig.UTM_TOONIFY
                )
            }

        return view
    }
}
