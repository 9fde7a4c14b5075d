/*
 * Shared helpers for the Robolectric tests: launching MainActivity, reaching its WebView's shadow
 * and installed client, feeding URLs through the client as taps, switching connectivity and
 * reading overlay visibility. Tests call the client's callbacks directly in place of a real page
 * load, and idle or click so fragment transactions posted to the main looper have run before views
 * are looked up.
 */
package net.velvebex.provider

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import im.delight.android.webview.AdvancedWebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Drives MainActivity under Robolectric as the system and the WebView would

const val HOME = App.MAIN_ADDRESS
const val VILLA = "https://portal.example/villa/12"

/**
 * setup takes the activity through create, start, resume and visible, so the first load has been
 * issued when it returns.
 */
fun launch(intent: Intent? = null): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

val MainActivity.web get() = findViewById<AdvancedWebView>(R.id.webview)
val MainActivity.shadowWeb get() = shadowOf(web)
val MainActivity.client get() = shadowWeb.webViewClient

/**
 * A main-frame GET with a user gesture and no headers, the shape of a tapped link.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = mapOf<String, String>()
}

/**
 * Returns the client's answer, true when the activity dealt with the URL itself.
 */
fun MainActivity.link(url: String) = client.shouldOverrideUrlLoading(web, request(url))

/**
 * Reads only the view's own visibility, not its parents'.
 */
fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun idle() = shadowOf(Looper.getMainLooper()).idle()

// Clicks a view, inside the given container when there is one, once the fragments are in place
fun MainActivity.click(id: Int, container: Int = android.R.id.content) {
    // Idles before so pending fragment commits have added the overlay, and after so the click's
    // effects have run before any assert.
    idle()
    findViewById<View>(container).findViewById<View>(id).performClick()
    idle()
}

private val connectivity get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
/**
 * Holds the network info that setOnline(false) takes away, so setOnline(true) can put it back.
 */
private var online: NetworkInfo? = null

fun setOnline(on: Boolean) {
    if (!on) online = connectivity.activeNetworkInfo
    shadowOf(connectivity).setActiveNetworkInfo(if (on) online else null)
}
