/*
 * Loads origin-host links inside the WebView and sends other hosts to an ACTION_VIEW intent. It
 * reports main-frame page starts and main-frame load failures through the two constructor
 * callbacks.
 */
package com.callebex.agent

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Minimal navigation guard: the partner WebView stays inside the configured
 * partner origin. links that resolve outside it are opened in the system
 * browser instead of being loaded into the app.
 */
internal class PartnerWebViewClient(
    webOrigin: String,
    private val onMainFrameError: () -> Unit,
    private val onMainFramePageStarted: () -> Unit,
) : WebViewClient() {
    private val originHost: String? = PartnerWebUrls.host(webOrigin)

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        onMainFramePageStarted()
        super.onPageStarted(view, url, favicon)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        val target = request.url
        // Returning false lets the WebView load the URL itself. Only hosts are compared, so a
        // different scheme or port on the same host still loads inside.
        if (!isExternal(target.host)) return false
        openExternally(view.context, target)
        return true
    }

    private fun isExternal(targetHost: String?): Boolean {
        val originHost = originHost ?: return false
        // Unparseable/scheme-less targets are treated as external (safe side).
        return targetHost == null || !targetHost.equals(originHost, ignoreCase = true)
    }

    private fun openExternally(context: Context, uri: Uri) {
        // A failure to start the intent, such as no app handling the URI, is swallowed. True is
        // still returned, so the link is neither loaded nor opened.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        // Subresource failures are ignored. Only a failure of the main document reaches
        // onMainFrameError, and HTTP error responses below follow the same rule.
        if (request?.isForMainFrame == true) onMainFrameError()
        super.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        if (request?.isForMainFrame == true) onMainFrameError()
        super.onReceivedHttpError(view, request, errorResponse)
    }
}
