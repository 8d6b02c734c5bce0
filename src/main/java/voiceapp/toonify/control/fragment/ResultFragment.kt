/*
 * Shows a cartoon picture passed in the fragment arguments, either alone or side by side with the
 * original. The user picks the version with tabs, then saves or shares it. When the view is
 * created, watermarked and plain copies are rendered into temp files. The URI for the selected tab
 * flows through a LiveData that the image view observes. Billing state from the activity-scoped
 * view model decides which copies are used: a watermark purchase or the pro version switches to
 * the plain ones. Save and share may then show an interstitial and a rate-app prompt.
 */
package voiceapp.toonify.control.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import voiceapp.toonify.R
import voiceapp.toonify.ad.AdMixin
import voiceapp.toonify.config.LocalConfig
import voiceapp.toonify.control.activity.MainActivity
import voiceapp.toonify.control.view.TextImageButton
import voiceapp.toonify.utils.centerCropBySmallestSide
import voiceapp.toonify.utils.createBeforeAfterPicture
import voiceapp.toonify.utils.createWatermarkedBeforeAfterPicture
import voiceapp.toonify.utils.createWatermarkedCartoonPicture
import voiceapp.toonify.utils.createTempFile
import voiceapp.toonify.utils.getBitmapFromUri
import voiceapp.toonify.utils.getUriForFile
import voiceapp.toonify.utils.isAppRated
import voiceapp.toonify.utils.openStorePage
import voiceapp.toonify.utils.registerActivityResultIntent
import voiceapp.toonify.utils.resizeBySteps
import voiceapp.toonify.utils.save
import voiceapp.toonify.utils.savePictureToGallery
import voiceapp.toonify.utils.setAppRated
import voiceapp.toonify.utils.sharePicture
import voiceapp.toonify.utils.showBillingErrorAlert
import voiceapp.toonify.utils.showDialogWithOneBtn
import voiceapp.toonify.utils.showDialogWithThreeBtn
import voiceapp.toonify.utils.showDialogWithTwoBtn
import voiceapp.toonify.utils.showFeatureUnsupportedAlert
import voiceapp.toonify.utils.ResultListener
import voiceapp.toonify.viewmodel.BillingViewModel

class ResultFragment : Fragment() {

    /**
     * Scoped to the activity, so purchase and pro state are shared with other fragments of the
     * same activity.
     */
    private val billingViewModel: BillingViewModel by activityViewModels()

    private var originalPictureUri: Uri? = null

    private var cartoonPictureUri: Uri? = null

    /**
     * Set only when both the original and the cartoon URIs were passed in; it holds the
     * unwatermarked side-by-side picture.
     */
    private var beforeAfterPictureUri: Uri? = null

    private var watermarkedCartoonPictureUri: Uri? = null

    private var watermarkedBeforeAfterPictureUri: Uri? = null

    /**
     * The copy actually shown, saved and shared. It starts as the watermarked one and is switched
     * to the plain one by removeWatermarks.
     */
    private var cartoonPictureToUseUri: Uri? = null

    private var beforeAfterPictureToUseUri: Uri? = null

    /**
     * Stays null when no cartoon was passed in, in which case save and share do nothing.
     */
    private var pictureToUseUri: MutableLiveData<Uri?> = MutableLiveData(null)

    /**
     * Becomes true only when MainActivity reports a shown interstitial, so a failed attempt lets
     * the next save, share or navigation try again.
     */
    private var isInterstitialTriedToShow = false

    /**
     * A successful return from the share intent may lead to the rate-app prompt; a failure is
     * ignored.
     */
    private val sharingIntentLauncher =
        registerActivityResultIntent(object : ResultListener {
            override fun onSuccess(intent: Intent?) {
                showRateAppDialogIfNeeded()
            }

            override fun onFail() {}
        })

    companion object {
        // Lives in the companion, so once the prompt is shown it is not offered again by any
        // instance for the rest of the process.
        var wasRateDialogShown = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Without arguments both URIs stay null: no pictures are built and the watermark button is
        // hidden.
        arguments?.let {
            originalPictureUri = it.getParcelable(LocalConfig.BUNDLE_KEY_ORIGINAL_PICTURE_URI)
            cartoonPictureUri = it.getParcelable(LocalConfig.BUNDLE_KEY_RESULT_PICTURE_URI)
        }

        // Tab 0 shows the cartoon picture, any other tab the before/after picture
        var tabPosition = 0
        // Must run before updatePictureToUse, because it fills the to-use URIs. It decodes and
        // encodes bitmaps synchronously here.
        createPicturesToShare()

        val view = inflater.inflate(R.layout.fragment_result, container, false)
        initMenu()
        val tabLayout = view.findViewById<TabLayout>(R.id.tablayout)
        val resultImageView = view.findViewById<ImageView>(R.id.img_result)
        val btnWatermarkOff = view.findViewById<TextImageButton>(R.id.btn_watermark_off)
        val btnNewPhoto = view.findViewById<TextImageButton>(R.id.btn_new_photo)
        val btnShare = view.findViewById<TextImageButton>(R.id.btn_share)
        val btnSave = view.findViewById<TextImageButton>(R.id.btn_save)
        val layoutAd = view.findViewById<ViewGroup>(R.id.layout_ad)

        // The listener writes to the captured tabPosition, so the billing callbacks below refresh
        // whichever tab is currently selected.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tabPosition = tab.position
                updatePictureToUse(tabPosition)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        pictureToUseUri.observe(viewLifecycleOwner, {
            Glide.with(requireContext())
                .load(pictureToUseUri.value)
                .into(resultImageView)
        })

        // Shows the cartoon tab at first; the observer above then loads it into the image view.
        updatePictureToUse(tabPosition)

        // Watermark removal dereferences both plain URIs with !!, so it is wired up only when both
        // exist.
        if (cartoonPictureUri != null && beforeAfterPictureUri != null) {
            // After a purchase this turns true. removeWatermarks sets it back to false, so a later
            // emission does not save to the gallery twice.
            billingViewModel.watermarkOff.observe(viewLifecycleOwner, {
                if (it) {
                    removeWatermarks()
                    btnWatermarkOff.visibility = View.GONE
                    updatePictureToUse(tabPosition)
                }
            })

            // Pro users get the plain copies from the start, without duplicate gallery saves.
            billingViewModel.proVersion.value?.let {
                if (it) {
                    removeWatermarks(saveToGallery = false)
                    btnWatermarkOff.visibility = View.GONE
                    updatePictureToUse(tabPosition)
                }
            }
        } else {
            btnWatermarkOff.visibility = View.GONE
        }

        billingViewModel.watermarkRemovalSkuDetails.observe(viewLifecycleOwner, {
            // A null SKU means no purchasable product, so the button is hidden; a non-null value
            // never shows it again.
            it ?: run { btnWatermarkOff.visibility = View.GONE }
        })


        btnWatermarkOff.setOnClickListener {
            // Tapping does nothing until SKU details are loaded.
            billingViewModel.watermarkRemovalSkuDetails.value?.also {
                requireContext().showDialogWithTwoBtn(
                    requireContext().getString(R.string.alert_watermark_off_title),
                    requireContext().getString(R.string.alert_watermark_off),
                    requireContext().getString(R.string.basic_cancel),
                    requireContext().getString(R.string.basic_watermark_off_price, it.price),
                    { dialog, _ ->
                        dialog.dismiss()
                    },
                    { dialog, _ ->
                        dialog.dismiss()
                        // The success callback is empty. The plain copies are swapped in only by
                        // the watermarkOff observer above.
                        billingViewModel.showPurchaseScreen(
                            requireActivity(),
                            it,
                            {},
                            { requireContext().showBillingErrorAlert() },
                            { requireContext().showFeatureUnsupportedAlert() })
                    })
            }
        }

        btnNewPhoto.setOnClickListener {
            findNavController().navigateUp()
        }

        btnShare.setOnClickListener {
            onShareBtnClick()
        }

        btnSave.setOnClickListener {
            onSaveBtnClick()
        }

        AdMixin.initBanner(requireActivity(),
            layoutAd,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            LocalConfig.UNITY_BANNER_ID,
            "R-M-XXXXXXX-X",
            billingViewModel.proVersion,
            viewLifecycleOwner)

        return view
    }

    override fun onResume() {
        super.onResume()
        // Purchases are requested on every resume, so billing state is refreshed whenever the
        // fragment comes back to the foreground.
        billingViewModel.requestPurchases()
    }

    override fun onPrimaryNavigationFragmentChanged(isPrimaryNavigationFragment: Boolean) {
        super.onPrimaryNavigationFragmentChanged(isPrimaryNavigationFragment)
        // Losing primary-navigation status, for example on navigating away, is another chance to
        // show the interstitial.
        if (!isPrimaryNavigationFragment) {
            tryToShowInterstitialIfNeeded()
        }
    }

    private fun initMenu() {
        // Bound to viewLifecycleOwner, so the menu goes away with the view. Returning true
        // consumes every item, even ones not handled here.
        requireActivity().addMenuProvider(object: MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_items_fragment_result, menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.item_save -> onSaveBtnClick()
                    R.id.item_share -> onShareBtnClick()
                }
                return true
            }
        }, viewLifecycleOwner)
    }

    private fun createPicturesToShare() {
        val context = requireContext()

        cartoonPictureUri?.also {
            val cartoonPicture = context.getBitmapFromUri(it)

            // The temp file is created first, so its content URI can be recorded before the bitmap
            // is written into it.
            val tempFile = createTempFile()
            watermarkedCartoonPictureUri = context.getUriForFile(tempFile)

            createWatermarkedCartoonPicture(
                cartoonPicture,
                context.getString(R.string.watermark_hashtag),
                context.getString(R.string.watermark_instagram)
            ).save(tempFile)

            originalPictureUri?.also {
                // Both halves are scaled to the same square size; the original is first
                // center-cropped on its smaller side, so its aspect ratio matches.
                val resultPicture = cartoonPicture.resizeBySteps(LocalConfig.PICTURE_TO_SHARE_BEFORE_AFTER_SIZE, LocalConfig.PICTURE_TO_SHARE_BEFORE_AFTER_SIZE)

                val originalPicture = context.getBitmapFromUri(it).centerCropBySmallestSide()
                    .resizeBySteps(LocalConfig.PICTURE_TO_SHARE_BEFORE_AFTER_SIZE, LocalConfig.PICTURE_TO_SHARE_BEFORE_AFTER_SIZE)

                val tempBeforeAfterPictureFile = createTempFile()
                val tempBeforeAfterPictureWithWatermarkFile = createTempFile()
                beforeAfterPictureUri = context.getUriForFile(tempBeforeAfterPictureFile)
                watermarkedBeforeAfterPictureUri =
                    context.getUriForFile(tempBeforeAfterPictureWithWatermarkFile)

                // The unwatermarked version is saved as well, so it can replace the watermarked
                // one after a purchase without re-rendering.
                val beforeAfterPicture = createBeforeAfterPicture(originalPicture, resultPicture)
                beforeAfterPicture.save(tempBeforeAfterPictureFile)

                createWatermarkedBeforeAfterPicture(
                    beforeAfterPicture,
                    context.getString(R.string.watermark_hashtag),
                    context.getString(R.string.watermark_instagram)
                ).save(tempBeforeAfterPictureWithWatermarkFile)
            }
        }

        // Watermarked copies are the default; both stay null if no cartoon URI was given.
        cartoonPictureToUseUri = watermarkedCartoonPictureUri
        beforeAfterPictureToUseUri = watermarkedBeforeAfterPictureUri
    }

    private fun updatePictureToUse(tabPosition: Int) {
        // For example, tab 0 gives the cartoon copy and tab 1 the side-by-side copy, which is null
        // when no original was passed.
        pictureToUseUri.value =
            if (tabPosition == 0) cartoonPictureToUseUri
            else beforeAfterPictureToUseUri
    }

    private fun onSaveBtnClick() {
        val context = requireContext()
        // With no picture nothing is saved and no dialog appears, but the interstitial is still
        // attempted.
        pictureToUseUri.value?.let {
            val message =
                if (context.savePictureToGallery(it)) R.string.alert_saving_to_gallery_success
                else R.string.alert_saving_to_gallery_fail

            context.showDialogWithOneBtn(
                context.getString(message),
                context.getString(R.string.basic_ok)
            ) { dialog, _ ->
                dialog.dismiss()
                // The rate prompt only appears after the result dialog is dismissed, so the two
                // never overlap.
                showRateAppDialogIfNeeded()
            }
        }

        tryToShowInterstitialIfNeeded()
    }

    private fun onShareBtnClick() {
        pictureToUseUri.value?.let {
            sharePicture(it, getString(R.string.text_share), sharingIntentLauncher)
        }

        tryToShowInterstitialIfNeeded()
    }

    private fun showRateAppDialogIfNeeded() {
        val context = requireContext()
        // Skipped if remote config disables it, if it was already shown in this process, or if the
        // app is marked as rated.
        if (!FirebaseRemoteConfig.getInstance()
                .getBoolean(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_ALERT_RATE_SHOW)
            || wasRateDialogShown
            || context.isAppRated()) return

        context.showDialogWithThreeBtn(
            context.getString(R.string.alert_rate_app),
            context.getString(R.string.basic_rate_toonify),
            context.getString(R.string.basic_later),
            context.getString(R.string.basic_no_thanks),
            { dialog, _ ->
                context.openStorePage()
                // Rate and No thanks both mark the app as rated, so the prompt is never shown
                // again; Later marks nothing.
                context.setAppRated(true)
                dialog.dismiss()
            },
            { dialog, _ -> dialog.dismiss() },
            { dialog, _ ->
                context.setAppRated(true)
                dialog.dismiss()
            })

        // Set whichever button is pressed, and even before one is pressed.
        wasRateDialogShown = true
    }

    private fun removeWatermarks(saveToGallery: Boolean = true) {
        val context = requireContext()

        // Points display, save and share at the plain copies; the caller then refreshes
        // pictureToUseUri.
        cartoonPictureToUseUri = cartoonPictureUri
        beforeAfterPictureToUseUri = beforeAfterPictureUri

        if (saveToGallery) {
            // Only on the purchase path, where the callers have already checked that both URIs are
            // non-null.
            context.savePictureToGallery(cartoonPictureUri!!)
            context.savePictureToGallery(beforeAfterPictureUri!!)
        }
        // Resets the flag, which keeps the observer from handling the same purchase again.
        billingViewModel.watermarkOff.value = false
    }

    private fun tryToShowInterstitialIfNeeded() {
        if (!isInterstitialTriedToShow) {
            // Assumes the host activity is MainActivity; the cast fails with any other host.
            isInterstitialTriedToShow = (requireActivity() as MainActivity).tryToShowInterstitial()
        }
    }

}
