/*
 * Shows the site in one AdvancedWebView and sends every navigation through a custom WebViewClient.
 * That client adds fixed headers, hands a fixed set of outside hosts to other apps, and switches
 * between loading, error and no-connection overlays. onCreate wires everything up and makes the
 * first load through handleIntent, which opens an incoming http(s) link on the main host or else
 * App.MAIN_ADDRESS. Shared fields tie the callbacks together: isSiteCrash makes retry and refresh
 * do a fresh load of the main address instead of a reload, currentURL holds the last navigation,
 * and originalReferrer carries a Referer across the faqs pages. Each overlay is a fragment placed
 * in a container FrameLayout and shown or hidden by setting that container's visibility.
 */
package net.velvebex.provider

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat

import com.google.android.material.snackbar.Snackbar

import im.delight.android.webview.AdvancedWebView

import java.io.File
import java.util.Date

class MainActivity : AppCompatActivity() {

    private lateinit var aWebview: AdvancedWebView
    /**
     * Armed by the first back press when the WebView has no history and cleared 1500 ms later by a
     * posted Runnable; a second press inside that window finishes the activity.
     */
    private var doubleBackToExitPressedOnce = false
    private lateinit var fragmentLoading: DialogLoading
    private lateinit var snack: Snackbar
    private lateinit var fragmentError: FragmentError
    private lateinit var fragmentNoNet: FragmentNoInternet
    /**
     * Set when a navigation reaches a defaultwebpage.cgi address; while true, the error retry and
     * the refresh button load App.MAIN_ADDRESS with the custom headers instead of calling
     * reload(), then reset it to false.
     */
    var isSiteCrash = false
    /**
     * Written only as a side effect of checkInternet(); nothing in this class reads it.
     */
    var isOnline = true
    /**
     * Updated both when a URL is overridden and when a page starts, so it holds whichever of the
     * two happened last; it is the source for the captured Referer.
     */
    var currentURL = ""
    /**
     * Referer reused for the faqs and redirectFaqs loads; null means no Referer header is added.
     * It is cleared on the home page and when a page outside the faqs flow finishes loading.
     */
    private var originalReferrer: String? = null

    @SuppressLint("SetJavaScriptEnabled", "MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        aWebview = findViewById(R.id.webview)
        aWebview.setMixedContentAllowed(false)
        aWebview.setListener(this, WebViewListener())
        CookieManager.getInstance().setAcceptCookie(true)
        if (!this::fragmentLoading.isInitialized) {
            // Cancelling the loading dialog only hides the loading container; it does not stop the
            // WebView load in progress.
            fragmentLoading = DialogLoading.newInstance(object : DialogLoading.Interaction {
                override fun onCancel() {
                    hideFrgLoading()
                }
            })
        }
        if (!this::fragmentError.isInitialized) {
            fragmentError = FragmentError.newInstance(object : FragmentError.Interaction {
                @SuppressLint("SetJavaScriptEnabled")
                override fun onTry() {

                    // After a crash page a reload would only repeat that page, so retry starts
                    // again from the main address with the custom headers.
                    if (isSiteCrash) {

                        // Send Headers
                        findViewById<AdvancedWebView>(R.id.webview).loadUrl(App.MAIN_ADDRESS, getCustomHeaders())

                        // Site Is Online
                        isSiteCrash = false

                    } else { findViewById<AdvancedWebView>(R.id.webview).reload() }

                    showFrgLoading()
                    hideFrgError()
                }
            })
        }
        if (!this::fragmentNoNet.isInitialized) {
            fragmentNoNet = FragmentNoInternet.newInstance(object : FragmentNoInternet.Interaction {
                override fun onTry() {
                    // Retry re-checks connectivity first; if the device is still offline, the
                    // no-connection overlay is shown again and nothing is loaded.
                    if (checkInternet()) {
                        findViewById<AdvancedWebView>(R.id.webview).reload()
                        showFrgLoading()
                        hideFrgNoNet()
                    } else {
                        showFrgNoNet()
                    }
                }
            })
        }
        // Settings are assigned several times in this method, and the last assignment to each one
        // is the value that takes effect.
        findViewById<AdvancedWebView>(R.id.webview).settings.cacheMode = WebSettings.LOAD_NO_CACHE
        findViewById<AdvancedWebView>(R.id.webview).settings.databaseEnabled = false
        findViewById<AdvancedWebView>(R.id.webview).settings.domStorageEnabled = true
        findViewById<AdvancedWebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<AdvancedWebView>(R.id.webview).settings.loadsImagesAutomatically  = true
        findViewById<AdvancedWebView>(R.id.webview).settings.allowFileAccess = false
        findViewById<AdvancedWebView>(R.id.webview).settings.setSupportZoom(false)
        // Clears the cache before the first load, which handleIntent starts a few lines below.
        clearWebViewCache()
        aWebview.setMixedContentAllowed(false)
        CookieManager.getInstance().setAcceptCookie(true)
        showFrgLoading()
        // Uses the launch intent's data URI only if isAppLink accepts it; otherwise the main
        // address is loaded.
        handleIntent(intent)
        findViewById<AdvancedWebView>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        findViewById<AdvancedWebView>(R.id.webview).settings.domStorageEnabled = true
        findViewById<AdvancedWebView>(R.id.webview).settings.setSupportZoom(false)
        findViewById<AdvancedWebView>(R.id.webview).settings.allowFileAccess = true
        findViewById<AdvancedWebView>(R.id.webview).settings.setPluginState(WebSettings.PluginState.ON)
        findViewById<AdvancedWebView>(R.id.webview).settings.loadsImagesAutomatically = true
        findViewById<AdvancedWebView>(R.id.webview).settings.allowContentAccess = true
        findViewById<AdvancedWebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<AdvancedWebView>(R.id.webview).settings.allowFileAccess = true
        findViewById<AdvancedWebView>(R.id.webview).settings.domStorageEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<AdvancedWebView>(R.id.webview).settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // Restores the back/forward history saved by onSaveInstanceState after the WebView has
        // been set up.
        if (savedInstanceState != null)
            findViewById<AdvancedWebView>(R.id.webview).restoreState(savedInstanceState)
        findViewById<AdvancedWebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<AdvancedWebView>(R.id.webview).settings.loadWithOverviewMode = true
        findViewById<AdvancedWebView>(R.id.webview).settings.useWideViewPort = true
        // The chrome client forwards file inputs to AdvancedWebView, whose chooser result comes
        // back through onActivityResult.
        findViewById<AdvancedWebView>(R.id.webview).webChromeClient = FileChooserChromeClient()
        findViewById<AdvancedWebView>(R.id.webview).settings.databaseEnabled = true
        findViewById<AdvancedWebView>(R.id.webview).settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptThirdPartyCookies(findViewById<AdvancedWebView>(R.id.webview), true)
        aWebview.setWebViewClient(object : android.webkit.WebViewClient() {

// Only the faqs and redirectFaqs URLs are handled here. Every other URL is passed to the String
// overload below, so the external-host, crash-page and connectivity rules live in one place.
override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    val urlStr = request.url.toString()
    if (urlStr != "https://portal.example/faqs" && urlStr != "https://portal.example/client/redirectFaqs") return shouldOverrideUrlLoading(view, urlStr)
    val headers = getCustomHeaders().toMutableMap()

    // مقداردهی اولیه Referer
    if (originalReferrer == null && currentURL.isNotEmpty() && !currentURL.contains("faqs")) {
        originalReferrer = currentURL
    }

    // افزودن Referer به هدرها
    originalReferrer?.let {
        headers["Referer"] = it
    }

    // دریافت کوکی‌های سایت و افزودن به هدر
    val cookies = CookieManager.getInstance().getCookie("https://portal.example")
    if (cookies != null) {
        headers["Cookie"] = cookies
    }

    // هندل کردن درخواست‌های POST
    if (urlStr == "https://portal.example/client/redirectFaqs") {
        headers["X-Requested-With"] = "XMLHttpRequest"
        headers["Content-Type"] = "application/x-www-form-urlencoded; charset=UTF-8"
        val postData = "title=اجاره+ویلا+و+سوئیت+جنگی+شمال".toByteArray()
        view.postUrl(urlStr, postData)
    } else {
        view.loadUrl(urlStr, headers)
    }

    Log.d("WebViewDebug", "Loading URL: $urlStr with Referer: ${headers["Referer"]}")
    // Returning true tells the WebView that the load was started here and it should not navigate
    // on its own.
    return true
}

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // If request is null, this yields the text "null" rather than throwing, because
                // toString() is called on a nullable value.
                val urlStr = request?.url.toString()

                // ساخت Map جدید از هدرها
                val headers = request?.requestHeaders?.toMutableMap() ?: mutableMapOf()

                // همیشه Referer موجود را اضافه می‌کنیم
                originalReferrer?.let {
                    headers["Referer"] = it // همیشه از Referer قبلی استفاده می‌شود
                }

                Log.d("WebViewDebug", "Intercept URL: $urlStr with Referer: ${headers["Referer"]}")
                // Always returns the default handling, so the WebView makes the request itself
                // with its own headers.
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Recorded before any checks, so currentURL holds the requested URL even when it
                // is a crash page or an external link.
                currentURL = url
                // A defaultwebpage.cgi address is taken as a sign that the site is down. With
                // numDays set to 0, the cache clear removes every cache file older than the
                // current moment.
                if (url.contains("defaultwebpage.cgi")) {

                    clearCache(this@MainActivity, 0)

                    // Site Is Crash
                    isSiteCrash = true

                    // Show Error Fragment
                    showFrgError()

                    return true
                }
                // Phone links and URLs containing any of these host fragments open through an
                // ACTION_VIEW intent in another app. If no app can handle the intent, the
                // exception is printed and nothing happens in the WebView.
                if (url.startsWith("tel:") || url.contains("bahamta.com") || url.contains("https://webpay.bahamta.com") || url.contains("instagram.com") || url.contains("shaparak.ir") || url.contains("zarinpal.com") || url.contains("maps.google.com") || url.contains("whatsapp") || url.contains("yektanet.com") || url.contains("mediaad.org")) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                } else {
                    val headerList = getCustomHeaders().toMutableMap()

                    // ترافیک رو مدیریت کن
                    when (url) {
                        "https://portal.example/faqs", "https://portal.example/client/redirectFaqs" -> {
                            //هدر رو ست کن Refer
                            if (originalReferrer == null && !currentURL.contains("faqs")) {
                                originalReferrer = currentURL
                            }
                            originalReferrer?.let {
                                headerList["Referer"] = it
                            }
                        }
                        "https://portal.example/" -> {
                            originalReferrer = null // تنظیم مجدد در صفحه اصلی
                        }
                    }

                    // Check Internet Connection
                    if (checkInternet()) {
                        hideFrgError()
                        hideNoNet()
                        showFrgLoading()
                        view.loadUrl(url, headerList)
                    } else {
                        showFrgNoNet()
                    }

                }
                // Always true, so every URL that is not loaded through the headered loadUrl call
                // above stays blocked.
                return true
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                Log.e("WebViewError", "Error $errorCode: $description for URL: $failingUrl")
                if (checkInternet()) {
                    // A failure on the faqs page falls back to the main address instead of showing
                    // the error overlay.
                    if (failingUrl == "https://portal.example/faqs") {
                        findViewById<AdvancedWebView>(R.id.webview).loadUrl(App.MAIN_ADDRESS, getCustomHeaders())
                    } else {
                        showFrgError()
                    }
                } else {
                    showFrgNoNet()
                }
            }

            @SuppressLint("RestrictedApi")
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // A null URL is stored as an empty string, which the Referer capture in the
                // request overload treats as having no current page.
                currentURL = url ?: ""
                Log.d("WebViewDebug", "Page started: $url with referrer: $originalReferrer")
                showFrgLoading()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("WebViewDebug", "Page finished: $url with referrer: $originalReferrer")
                hideFrgLoading()

                // Clear the Referer outside the faqs, redirectFaqs and placesByCity pages
                if (url != null &&
                    url != "https://portal.example/faqs" &&
                    url != "https://portal.example/client/redirectFaqs" &&
                    !url.contains("placesByCity")) {
                    originalReferrer = null
                }
            }
        })

        // Btn Back
        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            // Check Can Go Back
            if (findViewById<AdvancedWebView>(R.id.webview).canGoBack()) {
                showFrgLoading()
                findViewById<AdvancedWebView>(R.id.webview).goBack()
            } else {
                // With no WebView history, the button acts like the system back key and starts the
                // double-press exit check.
                onBackPressed()
            }
        }

        // Btn Refresh
        findViewById<ImageView>(R.id.imgRefresh).setOnClickListener {

            if (isSiteCrash) {

                hideFrgError()
                hideNoNet()
                showFrgLoading()

                // Add Header
                findViewById<AdvancedWebView>(R.id.webview).loadUrl(App.MAIN_ADDRESS, getCustomHeaders())

                // Site Is Online
                isSiteCrash = false

            } else {
                hideFrgError()
                hideNoNet()
                showFrgLoading()
                // Showing the loading overlay twice replaces the same fragment twice before the
                // reload.
                showFrgLoading()
                findViewById<AdvancedWebView>(R.id.webview).reload()
            }
        }
    }

    /**
     * The full incoming URI, including its path and query, is loaded with the custom headers.
     */
    private fun handleIntent(intent: Intent?) {
        val appLinkData: Uri? = intent?.data
        if (appLinkData != null && isAppLink(appLinkData)) {
            val appLinkUrl = appLinkData.toString()
            findViewById<AdvancedWebView>(R.id.webview).loadUrl(appLinkUrl, getCustomHeaders())
        } else {
            findViewById<AdvancedWebView>(R.id.webview).loadUrl(App.MAIN_ADDRESS, getCustomHeaders())
        }
    }

    /**
     * Accepts only http or https links whose host is the main address's host or a subdomain of it,
     * compared in lowercase. For example, with main host h, the hosts h and shop.h pass, but xh
     * does not because of the leading dot in the check.
     */
    private fun isAppLink(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host?.lowercase() ?: return false
        // If App.MAIN_ADDRESS has no parsable host, every link is rejected and the main address is
        // loaded instead.
        val mainHost = Uri.parse(App.MAIN_ADDRESS).host?.lowercase() ?: return false
        return host == mainHost || host.endsWith(".$mainHost")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        aWebview.saveState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Passed to the WebView first so that the file chooser callback receives the picked file.
        aWebview.onActivityResult(requestCode, resultCode, intent)
        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Builds a new map on each call, so callers can change their copy without affecting other
     * loads. The fixed User-Agent value is sent as a request header on loads that use this map.
     */
    private fun getCustomHeaders(): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        headers["HTTP_USER_AGENT"] = "androidx"  // User-Agent عمومی
        headers["User-Agent"] = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:136.0) Gecko/20100101 Firefox/136.0"  // User-Agent ثابت برای تمام URL‌ها
        return headers
    }


    @SuppressLint("RestrictedApi")
    private fun hideFrgLoading() {
        // Hiding the loading overlay also makes the WebView visible, because the WebView may have
        // been hidden while loading.
        findViewById<FrameLayout>(R.id.frmContainerLoading).visibility = View.GONE
        findViewById<AdvancedWebView>(R.id.webview).visibility = View.VISIBLE
    }

    private fun hideFrgError() {
        findViewById<FrameLayout>(R.id.frmContainerError).visibility = View.GONE
    }

    @SuppressLint("RestrictedApi")
    private fun hideFrgNoNet() {
        findViewById<FrameLayout>(R.id.frmContainerNoNet).visibility = View.GONE

    }

    /**
     * Does the same thing as hideFrgNoNet.
     */
    @SuppressLint("RestrictedApi")
    private fun hideNoNet() {
        findViewById<FrameLayout>(R.id.frmContainerNoNet).visibility = View.GONE
    }

    private fun clearWebViewCache() {
        try {
            findViewById<AdvancedWebView>(R.id.webview).clearCache(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("RestrictedApi")
    private fun showFrgLoading() {
        try {
            // commit() throws IllegalStateException if called after the state has been saved; the
            // catch keeps a late page callback from crashing the activity. The error and
            // no-connection overlays avoid this by using commitAllowingStateLoss.
            supportFragmentManager.beginTransaction().replace(R.id.frmLoading, fragmentLoading).commit()
            fragmentLoading.setAutoHide()
            findViewById<FrameLayout>(R.id.frmContainerLoading).visibility = View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showFrgError() {
        supportFragmentManager.beginTransaction().replace(R.id.frmError, fragmentError).commitAllowingStateLoss()
        findViewById<FrameLayout>(R.id.frmContainerError).visibility = View.VISIBLE
    }

    private fun showFrgNoNet() {
        supportFragmentManager.beginTransaction().replace(R.id.frmNotInternet, fragmentNoNet).commitAllowingStateLoss()
        findViewById<FrameLayout>(R.id.frmContainerNoNet).visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // Back first steps through WebView history, and the exit check runs only when there is no
        // history left.
        if (!findViewById<AdvancedWebView>(R.id.webview).canGoBack()) {
            if (doubleBackToExitPressedOnce) {
                super.overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                finish()
                return
            }
            doubleBackToExitPressedOnce = true
            val message: String = getString(R.string.exit_title)
            showSnack(message)
            // The Handler is created without an explicit Looper, so it uses the calling thread's
            // Looper, which is the main thread here.
            android.os.Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 1500)
        } else {
            showFrgLoading()
            findViewById<AdvancedWebView>(R.id.webview).goBack()
        }
    }

    private fun showSnack(m: String) {
        // The message is wrapped in a font tag for white text. Because the text is parsed as HTML,
        // any markup inside the exit string is also interpreted. The action button exits at once
        // without a second back press.
        snack = Snackbar.make(findViewById<RelativeLayout>(R.id.mainLayout), HtmlCompat.fromHtml("<font color=\"#ffffff\">$m</font>", HtmlCompat.FROM_HTML_MODE_LEGACY), Snackbar.LENGTH_SHORT).setAction(getString(R.string.backExit)) {
            snack.dismiss()
            super.overridePendingTransition(R.anim.fadein, R.anim.fadeout)
            finish()
        }.setActionTextColor(Color.YELLOW)
        snack.show()
    }

    private fun checkInternet(): Boolean {
        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        // The device counts as online only if there is an active network that reports itself
        // connected; the same result is stored in isOnline and returned.
        isOnline = networkInfo != null && networkInfo.isConnected
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Deletes files and folders older than numDays days and returns how many were deleted. For
     * example, numDays = 2 sets the cutoff 172,800,000 ms before now. The product is computed as a
     * Long, so a large day count does not overflow an Int.
     */
    private fun clearCacheFolder(cacheDir: File?, numDays: Int): Int {
        var deletedFiles = 0
        if (cacheDir != null && cacheDir.isDirectory) {
            try {
                // If the folder cannot be listed, the resulting exception is caught by the outer
                // handler and the count stays 0.
                for (child in cacheDir.listFiles()) {
                    try {
                        if (child.isDirectory) {
                            // A subfolder is emptied before its own delete is tried, because a
                            // folder that still has entries cannot be deleted.
                            deletedFiles += clearCacheFolder(child, numDays)
                        }
                        if (child.lastModified() < (Date().time - numDays * DateUtils.DAY_IN_MILLIS)) {
                            if (child.delete()) {
                                deletedFiles++
                            }
                        }
                    } catch (e: Exception) {
                        // Stop at the first failing entry and keep the count so far
                        break
                    }
                }
            } catch (e2: Exception) {
            }
        }
        return deletedFiles
    }

    fun clearCache(context: Context, numDays: Int) {
        clearCacheFolder(context.cacheDir, numDays)
    }

    /**
     * A download request is passed as a view intent to whatever app can open the URL; no file is
     * saved by the WebView.
     */
    inner class WebViewListener : AdvancedWebView.Listener {
        override fun onDownloadRequested(url: String, suggestedFilename: String, mimeType: String, contentLength: Long, contentDisposition: String, userAgent: String) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    inner class FileChooserChromeClient : WebChromeClient() {
        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
            // Returning true means the file chooser now owns filePathCallback, which must be
            // completed later through onActivityResult.
            aWebview.openFileChooser(filePathCallback, fileChooserParams)
            return true
        }
    }
}
