/*
 * Shows the app's main screen: a row of mode tabs with an example image, scan-limit text, and
 * camera, gallery and upgrade buttons. The selected tab sets the shared scanning mode, which both
 * picks the example image and keys the per-day scan counter shown below it. Taking a photo runs in
 * three steps: check permissions, launch a camera or gallery chooser, then pass the returned image
 * URI to the preview screen. The buttons are disabled while a chooser is open and re-enabled by
 * the result listeners. Pro status, read from the shared billing view model, hides the scan-limit
 * views, the upgrade button and one menu item.
 */
package voiceapp.toonify.control.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.NavigationUI
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.material.tabs.TabLayout
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.ktx.storage
import voiceapp.toonify.R
import voiceapp.toonify.ad.AdMixin
import voiceapp.toonify.config.LocalConfig
import voiceapp.toonify.control.view.TextImageButton
import voiceapp.toonify.utils.DateUtils
import voiceapp.toonify.utils.getUriInTempDir
import voiceapp.toonify.utils.navigate
import voiceapp.toonify.utils.registerActivityResultIntent
import voiceapp.toonify.utils.registerPermissionsRequest
import voiceapp.toonify.utils.checkPermissions
import voiceapp.toonify.utils.ResultListener
import voiceapp.toonify.utils.getLastScanDay
import voiceapp.toonify.utils.getScanCount
import voiceapp.toonify.viewmodel.BillingViewModel
import voiceapp.toonify.viewmodel.ScanningViewModel
import voiceapp.toonify.viewmodel.SubsViewModel

class MainFragment : Fragment() {

    companion object {
        const val BUNDLE_KEY_TAB_POSITION = "TAB_POSITION"
        const val BUNDLE_KEY_PHOTO_URI = "PHOTO_URI"
        /**
         * Kept in the companion, so it lasts for the whole process rather than one fragment
         * instance; the start-up subscription screen therefore opens at most once per process,
         * even when this fragment is recreated.
         */
        var wasSubsDialogShownOnStart = false
    }

    /**
     * All three view models are scoped to the activity, so the tab position, mode and pro status
     * survive this fragment's view being destroyed and are shared with the other screens.
     */
    private val scanningViewModel: ScanningViewModel by activityViewModels()
    private val billingViewModel: BillingViewModel by activityViewModels()
    private val subsViewModel : SubsViewModel by activityViewModels()

    private lateinit var galleryBtn: TextImageButton
    private lateinit var photoBtn: TextImageButton
    private lateinit var getMoreBtn: Button

    /**
     * Temporary file URI that the camera writes into; the camera result gives no URI back, so this
     * field is the only way back to the picture.
     */
    private var photoUri: Uri? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Retrieve stored instance state
        photoUri = savedInstanceState?.getParcelable(BUNDLE_KEY_PHOTO_URI)
        // Check if state was saved and use it
        scanningViewModel.tabPosition =
            savedInstanceState?.getInt(BUNDLE_KEY_TAB_POSITION) ?: scanningViewModel.tabPosition
        // Create and configure view
        val rootView = inflater.inflate(R.layout.fragment_main, container, false)
        // Registered with viewLifecycleOwner, so the menu provider is removed together with this
        // view.
        initMenu()
        val bannerContainer = rootView.findViewById<ViewGroup>(R.id.layout_ad)
        val tabLayout = rootView.findViewById<TabLayout>(R.id.tablayout)
        val exampleImageView = rootView.findViewById<ImageView>(R.id.img_example)

        val lastScansTextView = rootView.findViewById<TextView>(R.id.text_scan_left)
        val maxScansTextView = rootView.findViewById<TextView>(R.id.text_scan_limit)

        getMoreBtn = rootView.findViewById(R.id.btn_get_more)
        photoBtn = rootView.findViewById(R.id.btn_photo)
        galleryBtn = rootView.findViewById(R.id.btn_gallery)

        subsViewModel.eventShowStartSubs.observe(viewLifecycleOwner){
            // The flag check comes before navigating, so a repeated true from the LiveData after
            // recreation does not reopen the subscription screen.
            if(it && !wasSubsDialogShownOnStart) {
                wasSubsDialogShownOnStart = true
                val bundle = Bundle().apply {
                    putString(LocalConfig.BUNDLE_KEY_SOURCE, LocalConfig.FIREBASE_ANALYTICS_PARAM_VALUE_START)
                }

                navigate(
                    R.id.fragment_main,
                    R.id.action_fragment_main_to_fragment_subscription,
                    bundle
                )
                // Tells the view model the event has been handled.
                subsViewModel.onShowStartSubsComplete()
            }
        }

        billingViewModel.proVersion.observe(viewLifecycleOwner) {
            // Re-runs onCreateMenu so the second menu item's visibility follows the new pro state.
            requireActivity().invalidateOptionsMenu()
            lastScansTextView.isVisible = !it
            maxScansTextView.isVisible = !it
            getMoreBtn.isVisible = !it
        }


        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Index 3 opens a separate screen instead of acting as a scan mode, so the stored
                // tabPosition is not updated for it.
                if (tab != null && tab.position == 3) {
                    findNavController().navigate(R.id.action_fragment_main_to_fragment_face_effects)
                } else {
                    scanningViewModel.tabPosition = tab?.position ?: 0
                    updateUiAndDataByTabPosition(exampleImageView)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        scanningViewModel.isSpecialScanModeAvailable.observe(viewLifecycleOwner) {
            if (it) {
                // The count checks make adding and removing idempotent: the special tab is only
                // ever the fifth tab, at index 4, and repeated emissions never add a duplicate.
                if (tabLayout.tabCount == 4) tabLayout.addTab(scanningViewModel.specialScanModeName.let { tabLayout.newTab().setText(it) })
            } else {
                if (tabLayout.tabCount == 5) tabLayout.removeTabAt(4)
            }
            // force Tab selection
            tabLayout.selectTab(tabLayout.getTabAt(scanningViewModel.tabPosition))
        }

        scanningViewModel.updateScanCounter.observe(viewLifecycleOwner) {
            val todayDate = DateUtils.getCurrentDayInSimpleFormat()
            // Scans made today in the current mode; counter resets on a new day
            val scanCount = if (todayDate == requireContext().getLastScanDay(scanningViewModel.mode)) {
                requireContext().getScanCount(scanningViewModel.mode)
            } else {
                0L
            }
            val scanLimit = FirebaseRemoteConfig.getInstance().getLong(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_SCAN_LIMIT)
            // Clamped at zero so a count above the remote limit never yields a negative quantity;
            // for example, a limit of 5 with 3 scans gives 2 left, while 7 scans gives max(-2, 0)
            // = 0.
            val scansLeft = Math.max(scanLimit - scanCount, 0L).toInt()
            lastScansTextView.text = resources.getQuantityString(
                R.plurals.text_scan_left,
                scansLeft,
                scansLeft
            )
            maxScansTextView.text = String.format(getString(R.string.text_scan_limit), scanLimit)
        }
        // Runs once directly because no tab-selection callback fires for the initial layout, so
        // the mode and example image would otherwise stay unset.
        updateUiAndDataByTabPosition(exampleImageView)
        getMoreBtn.setOnClickListener {
            findNavController().navigate(
                R.id.action_fragment_main_to_fragment_subscription, bundleOf(
                    LocalConfig.BUNDLE_KEY_SOURCE to LocalConfig.FIREBASE_ANALYTICS_PARAM_VALUE_GET_MORE_BTN,
                )
            )

        }
        photoBtn.setOnClickListener {
            // Buttons are disabled at once so a second tap cannot start another chooser while
            // permissions are being checked.
            setUiIsEnabled(false)
            checkPermissionsAndTakePictureFromStandardCamera()
        }
        galleryBtn.setOnClickListener {
            setUiIsEnabled(false)
            checkPermissionsAndTakePictureFromGallery()
        }

        AdMixin.initBanner(
            requireActivity(),
            bannerContainer,
            "YOUR_GOOGLE_BANNER_ID",
            LocalConfig.UNITY_BANNER_ID,
            "YOUR_BANNER_ID",
            billingViewModel.proVersion,
            viewLifecycleOwner
        )

        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Kept so that the camera result can still reach the picture if the fragment is recreated
        // while the camera app is in front.
        outState.putParcelable(BUNDLE_KEY_PHOTO_URI, photoUri)
        outState.putInt(BUNDLE_KEY_TAB_POSITION, scanningViewModel.tabPosition)
    }


    override fun onResume() {
        super.onResume()
        billingViewModel.requestPurchases()
    }

    private fun initMenu() {
        val menuHost: MenuHost = requireActivity()
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_items_fragment_main, menu)
                billingViewModel.proVersion.value?.let {
                    // The item is hidden for pro users; while proVersion has no value yet, the
                    // menu keeps its inflated visibility.
                    menu.getItem(1).isVisible = !it
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return NavigationUI.onNavDestinationSelected(menuItem, findNavController())
            }
        }, viewLifecycleOwner)
    }


    /**
     * Open standard camera
     */
    private fun checkPermissionsAndTakePictureFromStandardCamera() {
        if (checkPermissions(LocalConfig.PERMISSIONS_CAMERA))
            takePictureFromStandardCamera() else cameraRequestPermissionLauncher.launch(
            LocalConfig.PERMISSIONS_CAMERA
        )
    }


    /**
     * Created as property initializers, so the helper call runs when the fragment is constructed,
     * before any button can be tapped; the callback goes straight to the capture step.
     */
    private val cameraRequestPermissionLauncher =
        registerPermissionsRequest {
            takePictureFromStandardCamera()
        }
    private val galleryRequestPermissionLauncher =
        registerPermissionsRequest {
            takePictureFromGallery()
        }

    private fun checkPermissionsAndTakePictureFromGallery() {
        if (checkPermissions(LocalConfig.PERMISSIONS_GALLERY)) {
            takePictureFromGallery()
        } else {
            galleryRequestPermissionLauncher.launch(LocalConfig.PERMISSIONS_GALLERY)
        }
    }

    private fun takePictureFromStandardCamera() {
        // A fresh temp URI is made for each capture and passed as EXTRA_OUTPUT, so the camera
        // saves its image there instead of returning data in the intent.
        photoUri = requireContext().getUriInTempDir()

        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        }.also {
            try {
                setUiIsEnabled(false)
                cameraIntentLauncher.launch(Intent.createChooser(it, null))
            } catch (e: ActivityNotFoundException) {
                // If no app can handle the intent, the buttons are turned back on so the screen
                // does not stay locked.
                Log.d("_camera", e.message.toString())
                setUiIsEnabled(true)
            }
        }
    }

    private val cameraIntentLauncher =
        registerActivityResultIntent(object : ResultListener {
            override fun onSuccess(intent: Intent?) {
                // On success the image is read from the stored photoUri, not from the result
                // intent; if that URI is null, nothing is navigated.
                photoUri?.let { navigateToPreviewFragment(it) }
                setUiIsEnabled(true)
            }

            override fun onFail() {
                setUiIsEnabled(true)
            }
        })

    private val galleryIntentLauncher =
        registerActivityResultIntent(object : ResultListener {
            override fun onSuccess(intent: Intent?) {
                // Gallery picks return the chosen image's content URI in intent.data; a null
                // intent or URI only re-enables the UI.
                intent?.data?.let { navigateToPreviewFragment(it) }
                setUiIsEnabled(true)
            }

            override fun onFail() {
                setUiIsEnabled(true)
            }
        })


    private fun takePictureFromGallery() {
        Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        ).also {
            try {
                setUiIsEnabled(false)
                galleryIntentLauncher.launch(Intent.createChooser(it, null))
            } catch (e: ActivityNotFoundException) {
                Log.d("_gallery", e.message.toString())
                setUiIsEnabled(true)
            }
        }
    }

    private fun navigateToPreviewFragment(pictureUri: Uri) {
        Bundle().apply {
            putParcelable(LocalConfig.BUNDLE_KEY_USER_PICTURE_URI, pictureUri)
        }.also {
            // Navigating with a main-screen action from another destination would throw, so a
            // second result arriving after the screen has already changed just re-enables the
            // buttons.
            if (findNavController().currentDestination?.id == R.id.fragment_main) {
                findNavController().navigate(
                    R.id.action_fragment_main_to_fragment_preview,
                    it
                )
            } else {
                setUiIsEnabled(true)
            }
        }
    }

    private fun setUiIsEnabled(isEnabled: Boolean) {
        getMoreBtn.isEnabled = isEnabled
        photoBtn.isEnabled = isEnabled
        galleryBtn.isEnabled = isEnabled
    }

    private fun updateUiAndDataByTabPosition(exampleImageView: ImageView) {
        // The mode string keys the per-day scan counter, so each mode has its own count. Positions
        // 0 and 3 fall through to TOON.
        val imageToLoad = when (scanningViewModel.tabPosition) {
            1 -> {
                scanningViewModel.mode = LocalConfig.MODE_ANIME
                R.drawable.example_anime
            }

            2 -> {
                scanningViewModel.mode = LocalConfig.MODE_PENCIL
                R.drawable.example_pencil
            }

            4 -> {
                scanningViewModel.mode = LocalConfig.MODE_SPECIAL
                val storageRef = Firebase.storage.reference
                // The special-mode image is loaded from Cloud Storage rather than bundled, so it
                // can change without an app update.
                storageRef.child(LocalConfig.FIREBASE_CLOUD_STORAGE_REF_SPECIAL_MODE_LOGO)
            }

            else -> {
                scanningViewModel.mode = LocalConfig.MODE_TOON
                R.drawable.example_toonify_mbx
            }
        }

        Glide.with(this)
            .load(imageToLoad)
            .fitCenter()
            .transform(RoundedCorners(16))
            .into(exampleImageView)

        // Setting this value makes the updateScanCounter observer in onCreateView recompute the
        // counts for the mode just set.
        scanningViewModel.updateScanCounter.value = true
    }
}
