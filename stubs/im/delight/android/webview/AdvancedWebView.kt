/*
 * Stand-in for im.delight.android.webview.AdvancedWebView, which no registry here serves:
 * a WebView with only the members that this app calls. It hands downloads to the Listener
 * and runs the page's file chooser through the activity.
 */
package im.delight.android.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

class AdvancedWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    /**
     * This Listener declares only onDownloadRequested; the library's Listener also declares page
     * started, finished, error and external-request callbacks.
     */
    interface Listener {
        fun onDownloadRequested(url: String, suggestedFilename: String, mimeType: String, contentLength: Long, contentDisposition: String, userAgent: String)
    }

    private var activity: Activity? = null
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    fun setMixedContentAllowed(allowed: Boolean) {
        settings.mixedContentMode = if (allowed) WebSettings.MIXED_CONTENT_ALWAYS_ALLOW else WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }

    fun setListener(activity: Activity, listener: Listener) {
        this.activity = activity
        setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            listener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType, contentLength, contentDisposition, userAgent)
        }
    }

    fun openFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams) {
        fileCallback = callback
        activity!!.startActivityForResult(params.createIntent(), REQUEST_CODE_FILE_PICKER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != REQUEST_CODE_FILE_PICKER) return
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
        fileCallback = null
    }

    companion object {
        const val REQUEST_CODE_FILE_PICKER = 51426
    }
}
