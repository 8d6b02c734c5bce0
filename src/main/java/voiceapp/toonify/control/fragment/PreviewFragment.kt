/*
 * Shows a chosen photo and, when the user taps Use, either sends them to the subscription screen
 * because today's free scans are used up, or turns the photo into a toon bitmap, finds its face
 * landmarks and posts it for the current scan mode. The picture Uri from the arguments goes
 * through Glide into transformPictureToToonAndPost, then into postPictureToToon, whose HttpResult
 * chooses between the result screen and an error dialog. The scan day and count are read once,
 * when the view is created, and passed down; on success the stored count is written from those
 * values. A rewarded-ad event from the shared AdsViewModel starts the same pipeline.
 * setUiIsEnabled locks the controls, shows progress and ignores back presses while work runs.
 */
package voiceapp.toonify.control.fragment

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.addCallback
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import kotlinx.coroutines.launch

import voiceapp.toonify.R
import voiceapp.toonify.ad.AdMixin
import voiceapp.toonify.config.LocalConfig
import voiceapp.toonify.control.activity.MainActivity
import voiceapp.toonify.http.HttpResult
import voiceapp.toonify.http.postScanMode
import voiceapp.toonify.utils.DateUtils
import voiceapp.toonify.utils.createTempFile
import voiceapp.toonify.utils.getFaceLandmarks
import voiceapp.toonify.utils.getLastScanDay
import voiceapp.toonify.utils.getScanCount
import voiceapp.toonify.utils.getUriForFile
import voiceapp.toonify.utils.save
import voiceapp.toonify.utils.setLastScanDayAndScanCount
import voiceapp.toonify.utils.showDialogWithOneBtn
import voiceapp.toonify.utils.transformToToon
import voiceapp.toonify.viewmodel.AdsViewModel
import voiceapp.toonify.viewmodel.BillingViewModel
import voiceapp.toonify.viewmodel.PreviewViewModel
import voiceapp.toonify.viewmodel.ScanningViewModel

class PreviewFragment: Fragment() {

    /**
     * Scoped to the activity and shared with other screens: the scanning mode picks which per-mode
     * counter and endpoint are used, billing says whether the user is pro, and ads deliver reward
     * events.
     */
    private val scanningViewModel: ScanningViewModel by activityViewModels()
    private val billingViewModel: BillingViewModel by activityViewModels()
    private val adsViewModel: AdsViewModel by activityViewModels()
    /**
     * Scoped to this fragment, so progress state lasts only as long as this screen.
     */
    private val previewViewModel: PreviewViewModel by viewModels()
    private lateinit var useBtn: Button
    private lateinit var cancelTextView: TextView
    private lateinit var progressGroup: Group
    /**
     * Pending action that runs on every onResume. It holds the deferred navigation to the result
     * screen and goes back to a no-op once that navigation fires.
     */
    private var resumeListener: () -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Null when the argument is missing; in that case the Use button just unlocks the UI
        // again.
        val userPictureUri = arguments?.getParcelable<Uri>(LocalConfig.BUNDLE_KEY_USER_PICTURE_URI)

        // Read once per view, so a purchase made later does not change the Use decision until the
        // view is recreated.
        val isProVersion = billingViewModel.proVersion.value ?: false
        val currentDay = DateUtils.getCurrentDayInSimpleFormat()
        val lastScanDay =  requireContext().getLastScanDay(scanningViewModel.mode)
        val scanCount = requireContext().getScanCount(scanningViewModel.mode)
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Example: limit 3, not pro, lastScanDay equal to today and scanCount 3 sends Use to
        // subscription. If lastScanDay is yesterday, the check fails and the scan goes ahead.
        val scanLimit = remoteConfig.getLong(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_SCAN_LIMIT)

        val view = inflater.inflate(R.layout.fragment_preview, container, false)
        cancelTextView = view.findViewById(R.id.text_cancel)
        val previewImageView = view.findViewById<ImageView>(R.id.img_preview)
        useBtn = view.findViewById(R.id.btn_use)
        val progressBar = view.findViewById<ProgressBar>(R.id.percentage_progressbar)
        progressGroup = view.findViewById(R.id.progress_group)
        val adContainerView = view.findViewById<ViewGroup>(R.id.layout_ad)

        previewViewModel.eventUpdateProgressBar.observe(viewLifecycleOwner) { value ->
            progressBar.progress = value
        }

        // The payload is the picture Uri that was put in the subscription bundle. After starting
        // the scan, the reward is reported as handled to the view model.
        adsViewModel.eventUserEarnReward.observe(viewLifecycleOwner) { uri ->
            uri?.let {
                setUiIsEnabled(false)
                transformPictureToToonAndPost(uri, currentDay, lastScanDay, scanCount)
                adsViewModel.onUserEarnRewardComplete()
            }
        }

        cancelTextView.setOnClickListener {
            findNavController().navigateUp()
        }

        useBtn.setOnClickListener {
            // Locks at once so a double tap cannot start two scans. The limit branch leaves the
            // screen; the other branch starts the pipeline or unlocks straight away.
            setUiIsEnabled(false)

            if (!isProVersion && currentDay == lastScanDay && scanCount >= scanLimit) {
                val bundle = Bundle()
                bundle.putString(LocalConfig.BUNDLE_KEY_SOURCE, LocalConfig.FIREBASE_ANALYTICS_PARAM_VALUE_NO_TRIES)
                // The Uri is passed on only when this remote flag is on; that is how a later
                // reward event can carry it back here.
                if (remoteConfig.getBoolean(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_REWARDED_ON_NO_TRIES)) {
                    bundle.putParcelable(LocalConfig.BUNDLE_KEY_USER_PICTURE_URI, userPictureUri)
                }
                findNavController().navigate(R.id.action_fragment_preview_to_fragment_subscription, bundle)
            } else {
                // Assumes MainActivity is the host. An interstitial may be shown before the scan
                // starts.
                val mainActivity = requireActivity() as MainActivity
                mainActivity.tryToShowInterstitial()

                if (userPictureUri != null) {
                    transformPictureToToonAndPost(userPictureUri, currentDay, lastScanDay, scanCount)
                } else {
                    setUiIsEnabled(true)
                }
            }
        }

        Glide.with(this)
            .load(userPictureUri)
            .fitCenter()
            .into(previewImageView)

        AdMixin.initBanner(
            requireActivity(),
            adContainerView,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            LocalConfig.UNITY_BANNER_ID,
            "R-M-XXXXXXX-X",
            billingViewModel.proVersion,
            viewLifecycleOwner
        )

        return view
    }

    override fun onResume() {
        super.onResume()

        // Purchases are refreshed on every resume, and then any navigation that is still waiting
        // is tried again.
        billingViewModel.requestPurchases()

        resumeListener()
    }

    private fun transformPictureToToonAndPost(
        pictureUri: Uri,
        currentDay: String,
        lastScanDay: String,
        scanCount: Long
    ) {
        // Decodes into a Bitmap through a CustomTarget, so the result reaches the callback instead
        // of a view.
        Glide.with(this)
            .asBitmap()
            .load(pictureUri)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // The toon conversion runs on the device before upload. The converted bitmap
                    // is what gets saved and posted, and the saved file's content Uri becomes the
                    // original picture Uri shown on the result screen.
                    val toonBitmap = resource.transformToToon()
                    val file = createTempFile()
                    toonBitmap.save(file)
                    postPictureToToon(
                        pictureUri = requireContext().getUriForFile(file),
                        picture = toonBitmap,
                        currentDay = currentDay,
                        lastScanDay = lastScanDay,
                        scanCount = scanCount
                    )
                }

                // Nothing to release, because the bitmap is used only inside onResourceReady.
                override fun onLoadCleared(placeholder: Drawable?) = Unit

                // A decode failure unlocks the UI so the user can try again.
                override fun onLoadFailed(errorDrawable: Drawable?) = setUiIsEnabled(true)
            })
    }

    private fun postPictureToToon(
        pictureUri: Uri,
        picture: Bitmap,
        currentDay: String,
        lastScanDay: String,
        scanCount: Long
    ) {
        // Tied to the fragment lifecycle, so the work is cancelled when the fragment is destroyed.
        lifecycleScope.launch {
            previewViewModel.startPercentageProgressBar()

            // Any throwable, from landmark detection or from the request, becomes HttpResult.Error
            // and shows the server-error dialog.
            val result = try {
                val landmarks = getFaceLandmarks(picture)

                // Counts as a face only when exactly as many landmarks as LANDMARK_MAP entries
                // come back; otherwise no request is sent and FaceNotFound is reported.
                if (landmarks.size == LocalConfig.LANDMARK_MAP.size) {
                    postScanMode(
                        context = requireContext(),
                        scanMode = scanningViewModel.mode,
                        picture = picture,
                        landmarks = landmarks
                    )
                } else {
                    HttpResult.FaceNotFound
                }
            } catch (e: Throwable) {
                HttpResult.Error
            }

            // Progress is finished for every outcome before branching.
            previewViewModel.finishPercentageProgressBar()

            when (result) {
                is HttpResult.ImgSuccess -> {
                    // Skipped if the fragment is already detached, so the counter is then not
                    // updated.
                    context?.let {
                        // Example: lastScanDay equal to today with scanCount 2 stores 3; a
                        // different day resets the count to 1.
                        val newScanCount = if (currentDay == lastScanDay) {
                            scanCount + 1L
                        } else {
                            1L
                        }
                        it.setLastScanDayAndScanCount(currentDay, newScanCount, scanningViewModel.mode)
                    }

                    val bundle = Bundle()
                    bundle.putParcelable(LocalConfig.BUNDLE_KEY_ORIGINAL_PICTURE_URI, pictureUri)
                    bundle.putParcelable(LocalConfig.BUNDLE_KEY_RESULT_PICTURE_URI, result.uri)
                    // Navigation is retried on resume if the fragment is not resumed yet
                    resumeListener = {
                        if (isResumed) {
                            // Cleared before navigating so a later onResume cannot navigate a
                            // second time.
                            resumeListener = {}
                            findNavController().navigate(R.id.action_fragment_preview_to_fragment_result, bundle)
                        }
                    }
                    // Tries right away; if the fragment is not resumed, for example while in the
                    // background, onResume calls it later.
                    resumeListener()
                }
                // Both failure dialogs go back to the previous screen on OK. The UI stays locked
                // until then.
                HttpResult.FaceNotFound -> {
                    context?.showDialogWithOneBtn(
                        message = getString(R.string.alert_face_not_found),
                        btnText = getString(R.string.basic_ok),
                        onBtnClickListener = { _, _ ->
                            findNavController().navigateUp()
                        }
                    )
                }
                HttpResult.Error -> {
                    context?.showDialogWithOneBtn(
                        message = getString(R.string.alert_server_error),
                        btnText = getString(R.string.basic_ok),
                        onBtnClickListener = { _, _ ->
                            findNavController().navigateUp()
                        }
                    )
                }
                else -> Unit
            }
        }
    }

    /**
     * Unlocking hides the progress group and lets back navigate up; locking shows progress and
     * makes back do nothing.
     */
    private fun setUiIsEnabled(isEnabled: Boolean) {
        useBtn.isEnabled = isEnabled
        cancelTextView.isEnabled = isEnabled

        val visibility: Int
        val onBackPressedCallback: () -> Unit
        if (isEnabled) {
            visibility = View.GONE
            onBackPressedCallback = {
                findNavController().navigateUp()
            }
        } else {
            visibility = View.VISIBLE
            onBackPressedCallback = {}
        }
        progressGroup.visibility = visibility
        // Each call adds one more callback tied to the view lifecycle. The dispatcher uses the
        // most recently added one first, so the latest state decides what back does.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            onBackPressedCallback()
        }
    }
}
