/*
 * Checks which overlay MainActivity shows after a site-down page, after load errors online and
 * offline, and around page loads, and what Try again and refresh then do. Connectivity is switched
 * with setOnline, and Try clicks are aimed inside a given fragment container so the right button
 * is hit when both overlays exist at once.
 */
package net.velvebex.provider

import android.os.Bundle
import android.os.Looper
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

@RunWith(RobolectricTestRunner::class)
class OverlaysTest {

    private val a by lazy { launch() }
    /**
     * Loading this URL is what the activity treats as the site being down.
     */
    private val down = "https://portal.example/cgi-sys/defaultwebpage.cgi"

    @Test
    fun siteDownClearsCacheShowsErrorAndTryLoadsHome() {
        // Dated one second after the epoch, so the cache clearing that the site-down path starts
        // removes it.
        val old = File(a.cacheDir, "old").apply { writeText("x"); setLastModified(1000) }
        a.link(VILLA)
        assertTrue(a.link(down))
        assertFalse(old.exists())
        assertTrue(a.isSiteCrash && a.shows(R.id.frmContainerError))
        // After a site crash, Try loads HOME with the custom header instead of reloading, and
        // clears isSiteCrash and the overlay.
        a.click(R.id.btnTry, R.id.frmError)
        assertEquals(HOME, a.shadowWeb.lastLoadedUrl)
        assertEquals("androidx", a.shadowWeb.lastAdditionalHttpHeaders["HTTP_USER_AGENT"])
        assertFalse(a.isSiteCrash || a.shows(R.id.frmContainerError))
    }

    @Test
    fun loadErrorOnlineShowsErrorAndTryReloads() {
        // An error while online shows the error overlay; Try then reloads once and hides it.
        a.client.onReceivedError(a.web, -2, "lookup", VILLA)
        assertTrue(a.shows(R.id.frmContainerError))
        a.click(R.id.btnTry, R.id.frmError)
        assertEquals(1, a.shadowWeb.reloadInvocations)
        assertFalse(a.shows(R.id.frmContainerError))
    }

    @Test
    fun loadErrorAfterTheStateIsSavedStillShowsTheOverlays() {
        // The activity has already saved its state, when plain fragment commits are refused; both
        // overlays must still appear.
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().saveInstanceState(Bundle()).get()
        b.client.onReceivedError(b.web, -2, "lookup", VILLA)
        setOnline(false)
        b.client.onReceivedError(b.web, -2, "lookup", VILLA)
        assertTrue(b.shows(R.id.frmContainerError) && b.shows(R.id.frmContainerNoNet))
    }

    @Test
    fun failingFaqsLoadsHomeAndOfflineErrorShowsNoInternet() {
        a.link(VILLA)
        // A failing FAQ load falls back to loading HOME.
        a.client.onReceivedError(a.web, -2, "lookup", "https://portal.example/faqs")
        assertEquals(HOME, a.shadowWeb.lastLoadedUrl)
        // Offline, the same kind of error shows no-internet rather than the error overlay.
        setOnline(false)
        a.client.onReceivedError(a.web, -2, "lookup", VILLA)
        assertTrue(a.shows(R.id.frmContainerNoNet))
        assertFalse(a.shows(R.id.frmContainerError))
    }

    @Test
    fun offlineLinkShowsNoInternetAndTryReloadsOnlyOnceOnline() {
        a.client.onPageFinished(a.web, HOME)
        setOnline(false)
        // Offline, the link is consumed without loading: HOME stays the last URL and no-internet
        // shows.
        assertTrue(a.link(VILLA))
        assertEquals(HOME, a.shadowWeb.lastLoadedUrl)
        assertTrue(a.shows(R.id.frmContainerNoNet))
        // Try while still offline keeps the overlay and does not reload; once online, it reloads
        // once and swaps to loading.
        a.click(R.id.btnTry, R.id.frmNotInternet)
        assertTrue(a.shows(R.id.frmContainerNoNet))
        assertEquals(0, a.shadowWeb.reloadInvocations)
        setOnline(true)
        a.click(R.id.btnTry, R.id.frmNotInternet)
        assertEquals(1, a.shadowWeb.reloadInvocations)
        assertFalse(a.shows(R.id.frmContainerNoNet))
        assertTrue(a.shows(R.id.frmContainerLoading))
    }

    @Test
    fun loadingShowsOnPageStartHidesOnFinishAndAutoHidesAfterTheLastShow() {
        a.client.onPageFinished(a.web, HOME)
        assertFalse(a.shows(R.id.frmContainerLoading))
        assertTrue(a.shows(R.id.webview))
        a.client.onPageStarted(a.web, VILLA, null)
        assertTrue(a.shows(R.id.frmContainerLoading))
        val looper = shadowOf(Looper.getMainLooper())
        // 9 s, a second start, then 9 s more: at 18 s the overlay stays because the delay
        // restarted, and 2 s later, 11 s after the last start, it is gone.
        val almost = Duration.ofMillis(DialogLoading.AUTO_HIDE_DELAY - 1000)
        looper.idleFor(almost)
        a.client.onPageStarted(a.web, VILLA, null)
        looper.idleFor(almost)
        assertTrue(a.shows(R.id.frmContainerLoading))
        looper.idleFor(Duration.ofMillis(2000))
        assertFalse(a.shows(R.id.frmContainerLoading))
    }

    @Test
    fun refreshReloadsAndAfterSiteDownLoadsHome() {
        a.link(VILLA)
        a.click(R.id.imgRefresh)
        assertEquals(1, a.shadowWeb.reloadInvocations)
        // After a site-down page, refresh loads HOME instead of reloading, so the reload count
        // stays at 1.
        a.link(down)
        a.click(R.id.imgRefresh)
        assertEquals(HOME, a.shadowWeb.lastLoadedUrl)
        assertEquals(1, a.shadowWeb.reloadInvocations)
        assertFalse(a.isSiteCrash || a.shows(R.id.frmContainerError))
    }
}
