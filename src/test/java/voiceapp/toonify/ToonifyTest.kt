package voiceapp.toonify

import android.app.Application
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.android.billingclient.api.BillingClient
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser
import com.google.firebase.storage.FirebaseStorage
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import transformserver.TransformServer
import voiceapp.toonify.control.activity.MainActivity
import voiceapp.toonify.control.fragment.MainFragment
import voiceapp.toonify.control.fragment.ResultFragment
import voiceapp.toonify.utils.DateUtils
import voiceapp.toonify.utils.getUriForFile
import voiceapp.toonify.viewmodel.BillingViewModel
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * The host's part for every test: the stand-in server on a free port, remote config's defaults
 * pointed at it, the app's cache directory as java.io.tmpdir (as on Android), and the launch of the
 * launcher activity.
 */
@Config(shadows = [ImageDecoderFdShadow::class])
abstract class ToonifyTest {
    lateinit var server: TransformServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        // The JDK reads java.io.tmpdir once, so each test's cache directory links to one folder.
        val cache = File("target/app-cache").absoluteFile.apply { mkdirs() }
        System.setProperty("java.io.tmpdir", cache.path)
        val cacheDir = app.cacheDir
        cacheDir.deleteRecursively()
        Files.createSymbolicLink(cacheDir.toPath(), cache.toPath())
        server = TransformServer(0, File("stubs/storage")).apply { start() }
        FirebaseStorage.getInstance().useEmulator("localhost", server.port)
        setRemoteConfig()
    }

    @After
    fun stopHost() {
        server.stop()
        FirebaseApp.clearInstancesForTest()
        Glide.tearDown()
        BillingClient.clearOwnedPurchases()
        BillingClient.setBillingUnavailable(false)
        ResultFragment.wasRateDialogShown = false
        MainFragment.wasSubsDialogShownOnStart = false
        com.google.android.gms.ads.MobileAds.setLoadsFail(false)
        com.yandex.mobile.ads.common.MobileAds.setLoadsFail(false)
    }

    /** The shipped defaults with the server URLs on this test's port, and the changes given. */
    fun setRemoteConfig(vararg changes: Pair<String, Any>) {
        val defaults: MutableMap<String, Any> =
            DefaultsXmlParser.getDefaultsFromXml(app, R.xml.remote_config_defaults).toMutableMap()
        defaults.keys.filter { it.startsWith("SERVER_URL_") }
            .forEach { defaults[it] = "http://localhost:${server.port}/transform" }
        defaults.putAll(changes)
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults))
    }

    fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Runs the main looper, its clock going with the real one, until the app's background work
     * (server, Firebase, Glide) has had the given time.
     */
    fun idle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** Runs the main looper until the condition holds, for the given time at the most. */
    fun idleUntil(millis: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) idle(50)
    }

    fun await(task: Task<*>) {
        while (!task.isComplete) idle(10)
    }

    /** Launches the app and, where the subscription screen opened by itself, goes back to main. */
    fun launchToMain(): MainActivity = launch().also {
        if (nav(it).currentDestination?.id == R.id.fragment_subscription) nav(it).navigateUp()
        idle()
    }

    /** A JPEG in the app's cache, as the camera or the gallery gives it: with a face, or one flat colour. */
    fun picture(withFace: Boolean = true): Uri {
        val bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)
        for (y in 0 until 400) for (x in 0 until 300) {
            bitmap.setPixel(x, y, if (withFace) Color.rgb(x * 255 / 300, y * 255 / 400, 128) else Color.rgb(90, 140, 200))
        }
        val file = File.createTempFile("IMG_", ".jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return app.getUriForFile(file)
    }

    /** The result screen as the preview opens it, with the picture sent and the one come back. */
    fun openResult(activity: MainActivity) {
        nav(activity).navigate(R.id.fragment_result, bundleOf("ORIGINAL_PICTURE_URI" to picture(), "RESULT_PICTURE_URI" to picture()))
        idle()
    }

    fun today(): String = DateUtils.getCurrentDayInSimpleFormat()

    fun billing(activity: MainActivity): BillingViewModel = ViewModelProvider(activity)[BillingViewModel::class.java]

    fun shownFragment(activity: MainActivity): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    fun nav(activity: MainActivity): NavController = activity.findNavController(R.id.nav_host_fragment)

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** The message of the latest alert. */
    fun alertMessage(): CharSequence? = (latestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)?.text

    /** Picks an item of the toolbar's menu, as a tap on it does. */
    fun menu(activity: MainActivity, item: Int) {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0)
        idle()
    }
}
