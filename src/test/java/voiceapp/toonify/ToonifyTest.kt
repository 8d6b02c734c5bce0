package voiceapp.toonify

import android.app.Application
import android.app.Dialog
import android.os.Looper
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.android.billingclient.api.BillingClient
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
import org.robolectric.shadows.ShadowDialog
import transformserver.TransformServer
import voiceapp.toonify.control.activity.MainActivity
import java.io.File

/**
 * The host's part for every test: the stand-in server on a free port, remote config's defaults
 * pointed at it, the app's cache directory as java.io.tmpdir (as on Android), and the launch of the
 * launcher activity.
 */
abstract class ToonifyTest {
    lateinit var server: TransformServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        System.setProperty("java.io.tmpdir", app.cacheDir.absolutePath)
        server = TransformServer(0, File("stubs/storage")).apply { start() }
        FirebaseStorage.getInstance().useEmulator("localhost", server.port)
        setRemoteConfig()
    }

    @After
    fun stopHost() {
        server.stop()
        FirebaseApp.clearInstancesForTest()
        BillingClient.clearOwnedPurchases()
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

    /** Runs the main looper until the app's background work (server, Firebase) has settled. */
    fun idle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun await(task: Task<*>) {
        while (!task.isComplete) idle(10)
    }

    fun nav(activity: MainActivity): NavController = activity.findNavController(R.id.nav_host_fragment)

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()
}
