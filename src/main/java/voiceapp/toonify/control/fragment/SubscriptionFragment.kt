/*
 * Builds the subscription screen from the shared BillingViewModel: it shows price and period once
 * SKU details arrive, and starts the purchase flow when the buy button is tapped. Optional
 * arguments pick the text variant, reveal a second button that passes a picture URI back to the
 * activity, and tag the analytics event with where the screen was opened from. An observer on the
 * pro-version flag closes the screen once it turns true. Each resume asks the view model to reload
 * purchases.
 */
package voiceapp.toonify.control.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LiveData
import androidx.navigation.fragment.findNavController
import com.android.billingclient.api.SkuDetails
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import voiceapp.toonify.R
import voiceapp.toonify.config.LocalConfig
import voiceapp.toonify.control.activity.MainActivity
import voiceapp.toonify.utils.convertIso8601SubsPeriodToReadableString
import voiceapp.toonify.utils.showBillingErrorAlert
import voiceapp.toonify.utils.showFeatureUnsupportedAlert
import voiceapp.toonify.viewmodel.BillingViewModel

class SubscriptionFragment : Fragment() {

    /**
     * Scoped to the activity, so other screens that use activityViewModels see the same SKU
     * details and pro flag.
     */
    private val billingViewModel: BillingViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val userPictureUri: Uri? = arguments?.getParcelable(LocalConfig.BUNDLE_KEY_USER_PICTURE_URI)
        // Falls back to the toolbar-button value when there are no arguments or no source key.
        val source: String = arguments?.getString(LocalConfig.BUNDLE_KEY_SOURCE) ?: LocalConfig.FIREBASE_ANALYTICS_PARAM_VALUE_TOOLBAR_BTN

        val subsSkuDetails: LiveData<SkuDetails?> = billingViewModel.subsSkuDetails
        val proVersion: LiveData<Boolean> = billingViewModel.proVersion

        val rootView = inflater.inflate(R.layout.fragment_subscription, container, false)

        val imageClose: ImageView = rootView.findViewById(R.id.img_close)
        val textActivate: TextView = rootView.findViewById(R.id.text_activate)
        val textSubsInfo: TextView = rootView.findViewById(R.id.text_subs_info)
        val buyBtn: Button = rootView.findViewById(R.id.btn_buy)
        val watchAdBtn: Button = rootView.findViewById(R.id.btn_watch_ad)

        // The remote-config scan limit fills the format argument of whichever string is chosen.
        // The rewarded variant is used only when a picture URI was passed.
        textActivate.text = getString(
            if (userPictureUri != null) {
                R.string.text_subscription_with_rewarded
            } else {
                R.string.text_subscription
            },
            FirebaseRemoteConfig.getInstance().getLong(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_SCAN_LIMIT)
        )

        imageClose.setOnClickListener {
            findNavController().navigateUp()
        }

        buyBtn.setOnClickListener {
            // Taps while no SKU details are loaded do nothing.
            subsSkuDetails.value?.let { skuDetails ->
                billingViewModel.showPurchaseScreen(
                    requireActivity(),
                    skuDetails,
                    {
                        // The three lambdas are, in order, the analytics log tagged with source,
                        // the billing-error alert and the feature-unsupported alert.
                        // showPurchaseScreen decides which one runs.
                        Firebase.analytics.logEvent(LocalConfig.FIREBASE_ANALYTICS_EVENT_SUBSCRIBE_CLICK) {
                            param(LocalConfig.FIREBASE_ANALYTICS_PARAM_SOURCE, source)
                        }
                    },
                    {
                        requireContext().showBillingErrorAlert()
                    },
                    {
                        requireContext().showFeatureUnsupportedAlert()
                    }
                )
            }
        }

        // Without a URI this button keeps the visibility set in the layout and gets no click
        // listener.
        if (userPictureUri != null) {
            watchAdBtn.visibility = View.VISIBLE
            watchAdBtn.setOnClickListener {
                // Leaves this screen before handing the URI to the activity. A null activity skips
                // the call.
                findNavController().navigateUp()
                (activity as MainActivity?)?.tryToShowRewarded(userPictureUri)
            }
        }

        subsSkuDetails.observe(viewLifecycleOwner, { skuDetails ->
            if (skuDetails != null) {
                val parsedPeriodString = requireContext().convertIso8601SubsPeriodToReadableString(
                    skuDetails.subscriptionPeriod
                )
                // Price and readable period fill the info string's two placeholders, in that
                // order.
                textSubsInfo.text = String.format(
                    getString(R.string.text_subscription_info),
                    skuDetails.price,
                    parsedPeriodString
                )
                textSubsInfo.visibility = View.VISIBLE
                buyBtn.visibility = View.VISIBLE
            } else {
                // Null details hide both the price text and the buy button.
                textSubsInfo.visibility = View.GONE
                buyBtn.visibility = View.GONE
            }
        })

        proVersion.observe(viewLifecycleOwner, { proVersion ->
            if (proVersion) {
                findNavController().apply {
                    // The destination check stops a later true emission, arriving after the user
                    // has already left, from popping some other screen.
                    if (currentDestination?.id == R.id.fragment_subscription) {
                        navigateUp()
                    }
                }
            }
        })

        return rootView
    }

    /**
     * Repeated on every resume, not only the first, so the purchase state is re-requested each
     * time the screen comes back into view.
     */
    override fun onResume() {
        super.onResume()

        // Refresh the purchase state
        billingViewModel.requestPurchases()
    }
}
