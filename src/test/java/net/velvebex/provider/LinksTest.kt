/*
 * Checks how MainActivity routes links and back presses. In-site and app links load in the WebView
 * with extra headers, FAQ loads carry the last started page as Referer, redirectFaqs is posted
 * with a form body, and other schemes go to the system. It also covers the exit snackbar,
 * day-based cache pruning and restoring the page after recreation. JUnit makes a new test instance
 * per test, so the lazy a gives each test a fresh activity.
 */
package net.velvebex.provider

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.google.android.material.R.id.snackbar_action
import com.google.android.material.R.id.snackbar_text

/**
 * A WebView that records the URL and body given to postUrl instead of sending them, so the
 * redirectFaqs branch can be seen.
 */
class PostRecorder(context: Context) : WebView(context) {
    var posted: String? = null
    override fun postUrl(url: String, postData: ByteArray) { posted = "$url ${String(postData)}" }
}

@RunWith(RobolectricTestRunner::class)
class LinksTest {

    /**
     * Launched on first use, so a test that builds its own activity never starts this one.
     */
    private val a by lazy { launch() }
    private val faqs = "https://portal.example/faqs"

    /**
     * Drains the main looper first so queued UI work has run; null when no snackbar text view is
     * found.
     */
    private fun snack() = a.run { idle(); findViewById<TextView>(snackbar_text)?.text?.toString() }

    @Test
    fun appLinkOnTheMainHostLoadsItAnyOtherLoadsHome() {
        // Only the main host, here with a www prefix, over https is loaded as given; another host,
        // or the main host under ftp, loads HOME instead.
        for ((url, loaded) in listOf("https://www.portal.example/villa/12" to "https://www.portal.example/villa/12", "https://other.example/x" to HOME, "ftp://portal.example/x" to HOME))
            assertEquals(loaded, launch(Intent(Intent.ACTION_VIEW, Uri.parse(url))).shadowWeb.lastLoadedUrl)
    }

    @Test
    fun inSiteLinkHidesOverlaysShowsLoadingAndLoadsWithHeaders() {
        // Puts the error overlay up first, so the asserts below show that an in-site link takes it
        // down.
        a.client.onReceivedError(a.web, -2, "lookup", HOME)
        a.client.onPageFinished(a.web, HOME)
        assertTrue(a.link(VILLA))
        assertEquals(VILLA, a.shadowWeb.lastLoadedUrl)
        // The in-site load carries the custom HTTP_USER_AGENT header, not only the standard
        // User-Agent.
        assertEquals("androidx", a.shadowWeb.lastAdditionalHttpHeaders["HTTP_USER_AGENT"])
        assertFalse(a.shows(R.id.frmContainerError))
        assertTrue(a.shows(R.id.frmContainerLoading))
    }

    @Test
    fun faqLinksCarryThePageBeforeAsRefererAndRedirectFaqsIsPosted() {
        // Referer is the URL of the most recent onPageStarted before the FAQ link: VILLA here,
        // then villa/20, then VILLA again after a HOME link and a new start.
        a.client.onPageStarted(a.web, VILLA, null)
        a.link(faqs)
        assertEquals(VILLA, a.shadowWeb.lastAdditionalHttpHeaders["Referer"])
        val recorder = PostRecorder(a)
        // redirectFaqs goes to the WebView passed in, here the recorder, as a POST with a fixed
        // url-encoded title field rather than a plain load.
        a.client.shouldOverrideUrlLoading(recorder, request("https://portal.example/client/redirectFaqs"))
        assertEquals("https://portal.example/client/redirectFaqs title=اجاره+ویلا+و+سوئیت+جنگی+شمال", recorder.posted)
        a.client.onPageStarted(a.web, "https://portal.example/villa/20", null)
        a.client.onPageFinished(a.web, "https://portal.example/villa/20")
        a.link(faqs)
        assertEquals("https://portal.example/villa/20", a.shadowWeb.lastAdditionalHttpHeaders["Referer"])
        a.link(HOME)
        a.client.onPageStarted(a.web, VILLA, null)
        a.link(faqs)
        assertEquals(VILLA, a.shadowWeb.lastAdditionalHttpHeaders["Referer"])
    }

    @Test
    fun externalLinksGoToTheSystem() {
        // A tel: URI and a WhatsApp link are each reported handled and start an ACTION_VIEW
        // activity, while the WebView keeps HOME.
        for (url in listOf("tel:+98211234", "https://api.whatsapp.com/send?phone=98912")) {
            assertTrue(a.link(url))
            val started = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        assertEquals(HOME, a.shadowWeb.lastLoadedUrl)
    }

    @Test
    fun backImageGoesBackInHistoryElseActsAsSystemBack() {
        // With history the back image calls goBack; without it, it shows the same exit snackbar
        // that a system back shows.
        a.shadowWeb.setCanGoBack(true)
        a.click(R.id.imgBack)
        assertEquals(1, a.shadowWeb.goBackInvocations)
        a.shadowWeb.setCanGoBack(false)
        a.click(R.id.imgBack)
        assertEquals(a.getString(R.string.exit_title), snack())
    }

    @Test
    fun systemBackGoesBackElseASecondPressWithinTheDelayFinishes() {
        a.shadowWeb.setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, a.shadowWeb.goBackInvocations)
        a.shadowWeb.setCanGoBack(false)
        a.onBackPressed()
        assertEquals(a.getString(R.string.exit_title), snack())
        // After 1600 ms the first press no longer counts, so the next press only arms the exit
        // again and the one right after finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        a.onBackPressed()
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun snackbarExitActionFinishes() {
        // The first back shows the snackbar; its action finishes the activity without a second
        // press.
        a.onBackPressed()
        a.click(snackbar_action)
        assertTrue(a.isFinishing)
    }

    @Test
    fun clearCacheDeletesFilesOlderThanTheDaysAlsoInFolders() {
        val folder = File(a.cacheDir, "pages").apply { mkdirs() }
        // Two days old against a one-day limit: a and pages/b must go and the fresh c must stay,
        // which proves folders are walked.
        val twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L
        val old = listOf(File(a.cacheDir, "a"), File(folder, "b")).onEach { it.writeText("x"); it.setLastModified(twoDaysAgo) }
        val recent = File(folder, "c").apply { writeText("x") }
        a.clearCache(a, 1)
        assertTrue(old.none { it.exists() } && recent.exists())
    }

    @Test
    fun recreatedActivityRestoresItsPage() {
        // Builds its own controller because recreate needs one; pushing VILLA into the shadow
        // history gives the saved state a current page.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().link(VILLA)
        controller.get().shadowWeb.pushEntryToHistory(VILLA)
        controller.recreate()
        assertEquals(VILLA, controller.get().web.url)
    }
}
