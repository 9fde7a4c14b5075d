/*
 * Checks the file chooser and the download handling of MainActivity's WebView. The chooser starts
 * a picker for result, and the result comes back through the activity to the page's callback,
 * which must get exactly one value per chooser: the picked URI, or null on cancel. A download must
 * leave the app as an ACTION_VIEW intent for the file URL.
 */
package net.velvebex.provider

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// Stands in for the device's WebView provider, which Robolectric lacks, in FileChooserParams.parseResult
@Implements(FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /**
         * Returns the intent's data URI as a one-element array on RESULT_OK and null otherwise,
         * also when OK comes with no data.
         */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, intent: Intent?) = if (resultCode == Activity.RESULT_OK) intent?.data?.let { arrayOf(it) } else null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class WebViewTest {

    private val a by lazy { launch() }

    /**
     * Minimal chooser parameters whose createIntent gives an image GET_CONTENT intent, which the
     * test then expects to see started.
     */
    private val params = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun fileChooserHandsThePickedFileToThePageOnce() {
        val delivered = mutableListOf<Array<Uri>?>()
        assertTrue(a.shadowWeb.webChromeClient.onShowFileChooser(a.web, { delivered += it }, params))
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val photo = Uri.parse("content://media/photo/7")
        // The same result arrives twice; only the first may reach the page, so delivered must end
        // with one entry.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(photo))
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(1, delivered.size)
        assertArrayEquals(arrayOf(photo), delivered[0])

        a.shadowWeb.webChromeClient.onShowFileChooser(a.web, { delivered += it }, params)
        // A cancel with no intent must still answer the new callback, with null.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(delivered[1])
    }

    @Test
    fun downloadGoesToTheSystem() {
        val file = "https://portal.example/files/contract.pdf"
        // Fires the WebView's download listener as the platform would for a PDF.
        a.shadowWeb.downloadListener.onDownloadStart(file, "agent", "attachment", "application/pdf", 2048)
        val started = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(file, started.dataString)
    }
}
