/*
 * Launches MainActivity through the package's own launcher intent, as the home screen would, then
 * checks the first load: HOME is loaded with a desktop Firefox User-Agent and the custom
 * HTTP_USER_AGENT header, mixed content is blocked, and only the loading overlay is up.
 */
package net.velvebex.provider

import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The start: opens the app as the launcher does and prints what the screen shows
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherOpensMainAddressWithHeadersAndLoading() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test at once if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val web = activity.shadowWeb
        // The printed lines only help when reading the run's output; the asserts below decide pass
        // or fail.
        println("Loaded: ${web.lastLoadedUrl}")
        println("Headers: ${web.lastAdditionalHttpHeaders}")
        println("Overlays: loading=${activity.shows(R.id.frmContainerLoading)} error=${activity.shows(R.id.frmContainerError)} no-internet=${activity.shows(R.id.frmContainerNoNet)}")

        assertEquals(HOME, web.lastLoadedUrl)
        // A fixed desktop browser string, compared exactly, so any change to the sent header fails
        // here.
        assertEquals("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:136.0) Gecko/20100101 Firefox/136.0", web.lastAdditionalHttpHeaders["User-Agent"])
        assertEquals("androidx", web.lastAdditionalHttpHeaders["HTTP_USER_AGENT"])
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.web.settings.mixedContentMode)
        assertTrue(activity.shows(R.id.frmContainerLoading))
        assertFalse(activity.shows(R.id.frmContainerError) || activity.shows(R.id.frmContainerNoNet))
    }
}
