package eu.lanlaren.app

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.view.ViewTreeObserver
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowView

/**
 * Starts the app as the launcher does (MainActivity with the real MarinaApp, talking to the
 * base-URL setting's server: the stand-in when it runs) and saves target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST) // captureToImage() waits on the main looper from the test thread
class StartTest {
    @get:Rule(order = 0) val capture = CaptureToImageSupport(MainActivity::class.java)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun newUserStartsOnLogin() {
        compose.onNodeWithText("Sign in to your account").assertExists()
        val bitmap = capture.run(compose) { compose.onRoot().captureToImage() }.asAndroidBitmap()
        val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val colors = (0 until bitmap.width step 5).flatMap { x -> (0 until bitmap.height step 5).map { y -> bitmap.getPixel(x, y) } }.toSet()
        assertTrue("screenshot looks blank: ${colors.size} colours", colors.size > 5)
    }
}

/**
 * Lets compose-ui-test's captureToImage() finish under Robolectric / SDK 35 / NATIVE graphics: the
 * window is not hardware accelerated, real draw traversals run until the forced redraw has drawn,
 * and PixelCopy renders with HWUI.
 */
class CaptureToImageSupport(private val activity: Class<out Activity>) : ExternalResource() {
    override fun before() {
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).activities!!
            .filter { it.name == activity.name }
            .forEach { it.flags = it.flags and ActivityInfo.FLAG_HARDWARE_ACCELERATED.inv() }
        ShadowView.setUseRealDrawTraversals(true)
    }

    fun run(rule: AndroidComposeTestRule<*, *>, capture: () -> ImageBitmap): ImageBitmap {
        val off = ViewTreeObserver.OnDrawListener { ShadowView.setUseRealDrawTraversals(false) }
        lateinit var vto: ViewTreeObserver
        rule.waitForIdle()
        rule.runOnUiThread { vto = rule.activity.window.decorView.viewTreeObserver.apply { addOnDrawListener(off) } }
        try { return capture() } finally { rule.runOnUiThread { vto.removeOnDrawListener(off) } }
    }
}
