/*
 * The settings screen. It looks up the pro banners and the share, feedback and about entries in
 * the inflated layout, then wires each one to navigation or to an outgoing share or email action.
 * Which of the two banners shows follows the proVersion LiveData of the activity-scoped billing
 * view model. onResume asks that model for purchases again, so a changed subscription state can
 * reach the banners whenever the screen returns.
 */
package voiceapp.toonify.control.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController

import voiceapp.toonify.R
import voiceapp.toonify.config.LocalConfig
import voiceapp.toonify.utils.sendEmail
import voiceapp.toonify.utils.shareText
import voiceapp.toonify.viewmodel.BillingViewModel

class SettingsFragment : Fragment() {
    private val billingViewModel: BillingViewModel by activityViewModels()

    //region Views
    private lateinit var proBannerView: ViewGroup
    /**
     * Assigned only in onCreateView, so reading any of these views before then throws.
     */
    private lateinit var proActiveBannerView: ViewGroup
    private lateinit var shareView: TextView
    private lateinit var feedbackView: TextView
    private lateinit var aboutView: TextView
    //endregion Views

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        proBannerView = view.findViewById(R.id.block_banner_pro)
        proActiveBannerView = view.findViewById(R.id.block_banner_pro_active)
        shareView = view.findViewById(R.id.text_share)
        feedbackView = view.findViewById(R.id.text_feedback)
        aboutView = view.findViewById(R.id.text_about)

        //region PreProcess Views
        proBannerView.setOnClickListener {
            // The bundle carries the settings-banner source value under the shared source key, so
            // the subscription screen receives where it was opened from.
            findNavController().navigate(
                R.id.action_fragment_settings_to_fragment_subscription,
                bundleOf(Pair(LocalConfig.BUNDLE_KEY_SOURCE, LocalConfig.FIREBASE_ANALYTICS_PARAM_VALUE_SETTINGS_BANNER))
            )
        }
        //endregion PreProcess Views

        billingViewModel.proVersion.observe(viewLifecycleOwner) {
            // Observed with the view lifecycle, so updates stop when this view is destroyed.
            // Either way, exactly one of the two banners ends up visible.
            if (it) {
                proBannerView.isVisible = false
                proActiveBannerView.isVisible = true
            } else {
                proBannerView.isVisible = true
                proActiveBannerView.isVisible = false
            }
        }

        shareView.setOnClickListener {
            // requireContext throws if the fragment is detached. A click only arrives while the
            // view is attached.
            requireContext().shareText(getString(R.string.text_share))
        }

        feedbackView.setOnClickListener {
            requireContext().sendEmail(
                getString(R.string.email_mailto),
                getString(R.string.email_subject)
            )
        }

        aboutView.setOnClickListener {
            findNavController().navigate(
                R.id.action_fragment_settings_to_fragment_about
            )
        }

        return view
    }

    /**
     * Runs on every return to this screen, not just the first, so purchase state is requested
     * again each time.
     */
    override fun onResume() {
        super.onResume()
        billingViewModel.requestPurchases()
    }
}
