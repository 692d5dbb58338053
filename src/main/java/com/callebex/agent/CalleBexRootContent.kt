/*
 * Picks the root screen and, for the normal layout, ties a collapsing app bar to the scrolling
 * content below it. A single float offset is written by a nested scroll connection and read by a
 * custom layout on the bar, so scrolling slides the bar out of view without taking any scroll from
 * the content. The offset and the content's scroll position both reset when the selected
 * destination or the active issue label changes. A partner web view modal can appear over every
 * branch.
 */
package com.callebex.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.callebex.agent.ui.AvAppBar
import com.callebex.agent.ui.AvAppBarHeight
import com.callebex.agent.ui.AvColors
import com.callebex.agent.ui.AvHeaderWaterline

import kotlin.math.roundToInt

/**
 * Most of what this shows is read from the activity, so the screen recomposes whenever the
 * activity's observed state changes.
 */
@Composable
internal fun CalleBexRootContent(
    showMessagesFullViewport: Boolean,
    activity: MainActivity,
    messageListState: LazyListState,
    showSettingsSubflowFullViewport: Boolean,
    rootScrollState: ScrollState,
) {
    // The messages viewport wins over the settings subflow when both flags are true. Either one
    // replaces the whole header and scroll layout.
    if (showMessagesFullViewport) {
        activity.MessagesFullViewportScreen(messageListState)
    } else if (showSettingsSubflowFullViewport) {
        activity.SettingsSubflowFullViewport()
    } else {
        val density = LocalDensity.current
        // The bar height in pixels depends on density, so the connection below is rebuilt whenever
        // this value changes.
        val logoCollapsePx = with(density) { AvAppBarHeight.toPx() }
        // Zero means the bar is fully shown, and negative values mean it is pushed up. Only the
        // connection writes this value, and only the bar's layout reads it.
        val headerOffset = remember { mutableFloatStateOf(0f) }
        // Collapses the app bar by up to its own height while content scrolls.
        val headerNestedScroll = remember(logoCollapsePx) {
            object : NestedScrollConnection {
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    // Clamps the offset to between minus the bar height and zero. With the
                    // 80dp bar at density 2 (160px), a -30px scroll moves it to -30, and
                    // it never goes past -160. Returning Offset.Zero consumes nothing, so
                    // the content still receives the full scroll.
                    headerOffset.floatValue =
                        (headerOffset.floatValue + available.y).coerceIn(-logoCollapsePx, 0f)
                    return Offset.Zero
                }
            }
        }
        val destination = activity.selectedDestination
        val issue = activity.activeIssueTarget
        // This is keyed on the issue's label and not the issue object, so a new issue with the
        // same label keeps the current header offset and scroll position.
        LaunchedEffect(destination, issue?.label) {
            headerOffset.floatValue = 0f
            rootScrollState.scrollTo(0)
        }
        // The connection sits on the outer column, so scroll deltas from the inner verticalScroll
        // pass through onPreScroll before the content uses them.
        Column(
            Modifier
                .fillMaxSize()
                .nestedScroll(headerNestedScroll),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(AvColors.White),
            ) {
                // Shifts the app bar up by the current offset and shrinks its visible height.
                val headerLayout: MeasureScope.(Measurable, Constraints) -> MeasureResult = remember {
                    { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        // With a 160px bar and offset -40, the reported height is 120 and
                        // the bar is placed 40px higher. The height is floored at zero so
                        // it never goes negative.
                        val offset = headerOffset.floatValue.roundToInt()
                        layout(placeable.width, (placeable.height + offset).coerceAtLeast(0)) {
                            placeable.placeRelative(0, offset)
                        }
                    }
                }
                // Clipping comes before the layout modifier, so the clip uses the reduced height
                // and hides the part of the bar shifted above its top edge.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clipToBounds()
                        .layout(headerLayout),
                ) {
                    AvAppBar()
                }
                // The navigation bar sits outside the collapsing box, so it stays fully visible
                // while the app bar collapses.
                if (activity.isAuthenticated() && activity.monitoringDisclosureAccepted) {
                    activity.VowerNavigationBar()
                }
                AvHeaderWaterline()
            }
            // The weight gives this column whatever height the header leaves. Its scroll state is
            // the same one the effect above resets to 0.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rootScrollState)
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The checks run in order, so the disclosure screen can only appear after sign-in,
                // and the shell only after the disclosure is accepted.
                if (!activity.isAuthenticated()) {
                    activity.AuthScreen()
                } else if (!activity.monitoringDisclosureAccepted) {
                    activity.MonitoringDisclosureConsent()
                } else {
                    activity.AuthenticatedShell()
                }
            }
        }
    }
    // This comes after the whole if chain, so the modal draws over whichever screen was chosen
    // whenever a URL is set. It goes away once the URL becomes null.
    activity.partnerWebViewUrl?.let { url ->
        PartnerWebViewModal(
            url = url,
            siteUrl = activity.store.webBaseUrl,
            sessionToken = activity.store.accountBearerToken.orEmpty(),
            onClose = activity::closePartnerWebView,
            title = activity.partnerWebViewTitle,
        )
    }
}
