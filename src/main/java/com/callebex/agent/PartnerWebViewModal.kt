package com.callebex.agent

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.callebex.agent.ui.AvButton
import com.callebex.agent.ui.AvButtonStyle
import com.callebex.agent.ui.AvColors
import com.callebex.agent.ui.AvSectionTitle

/**
 * Full-screen partner web page: loads [url] with the account session, keeps navigation inside
 * [siteUrl]'s host through [PartnerWebViewClient], and closes through [onClose].
 */
@Composable
internal fun PartnerWebViewModal(
    url: String,
    siteUrl: String,
    sessionToken: String,
    onClose: () -> Unit,
    title: String,
) {
    var loadFailed by remember(url) { mutableStateOf(false) }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(AvColors.Navy)) {
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AvSectionTitle(title, Modifier.weight(1f))
                // AvButton fills the width it is given: the button takes only its own, the title the rest.
                AvButton(text = "Close", onClick = onClose, modifier = Modifier.width(IntrinsicSize.Max), style = AvButtonStyle.Secondary)
            }
            if (loadFailed) Text("The partner page could not load.", Modifier.padding(12.dp), color = AvColors.DangerBright)
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        webViewClient = PartnerWebViewClient(
                            webOrigin = siteUrl,
                            onMainFrameError = { loadFailed = true },
                            onMainFramePageStarted = { loadFailed = false },
                        )
                        loadUrl(url, mapOf("Authorization" to "Bearer $sessionToken"))
                    }
                },
            )
        }
    }
}
