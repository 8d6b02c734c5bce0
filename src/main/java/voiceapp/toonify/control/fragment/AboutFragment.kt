/*
 * A static about screen inflated from a layout, which asks the billing view model to refresh
 * purchases each time the screen resumes.
 */
package voiceapp.toonify.control.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import voiceapp.toonify.R
import voiceapp.toonify.viewmodel.BillingViewModel

class AboutFragment : Fragment() {

    /**
     * Scoped to the host activity, so other fragments of that activity get the same instance.
     */
    private val billingViewModel: BillingViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onResume() {
        super.onResume()
        billingViewModel.requestPurchases()
    }
}
