package com.callebex.agent

/**
 * Pure decision logic for the circumvention detector. FLAG-ONLY — it
 * classifies signals and decides notification actions; it never blocks,
 * kills, or redirects a process. No Context/Android types: every input is a
 * plain value so this is fully JUnit-testable.
 */
object CircumventionDetector {
    /**
     * Result of notificationTransition. NONE means leave the current notification state as it is,
     * whether or not one is showing.
     */
    enum class NotifyAction { POST, CANCEL, NONE }

    /**
     * The heuristic app set. Detection is by PACKAGE NAME: the set is matched
     * against the *installed* package list via [installedProxyApps].
     * Membership here is a deliberate "falls in this group" judgement: it
     * does NOT claim the app is presently being used to circumvent.
     */
    val ALWAYS_PAGE_PACKAGES: Set<String> = linkedSetOf(
        // Tor family
        "org.torproject.torbrowser",
        "org.torproject.android",
        // Other circumvention tools
        "com.psiphon3",
        "org.getlantern.lantern",
        // Privacy browsers
        "com.brave.browser",
        // Opera family
        "com.opera.browser",
        "com.opera.browser.beta",
        "com.opera.gx",
        "com.opera.mini.native",
        // Aloha Browser
        "com.aloha.browser",
        // Cloudflare 1.1.1.1 (WARP)
        "com.cloudflare.onedotonedotonedotone",
        // Commercial VPN apps
        "com.nordvpn.android",
        "com.expressvpn.vpn",
        "com.surfshark.vpnclient.android",
        "com.privateinternetaccess.android",
        "ch.protonvpn.android",
        "net.mullvad.mullvadvpn",
        "com.windscribe.vpn",
        "com.tunnelbear.android",
        "com.ixolit.ipvanish",
        "de.mobileconcepts.cyberghost",
        "com.goldenfrog.vyprvpn.app",
        "com.hidemyass.hidemyassprovpn",
        "com.strongvpn",
        "net.ivpn.client",
        "com.adguard.vpn",
        // Other VPN apps and clients, including free/proxy VPNs
        "org.mozilla.firefox.vpn",
        "com.avast.android.vpn",
        "com.avg.android.vpn",
        "com.bitdefender.vpn",
        "com.kaspersky.secure.connection",
        "net.openvpn.openvpn",
        "de.blinkt.openvpn",
        "com.wireguard.android",
        "free.vpn.unblock.proxy.turbovpn",
        "com.jrzheng.supervpnfree",
        "com.vpnmaster.superfreevpn",
        "com.hexatiletech.freevpn",
        "com.purevpn.android",
        "com.fastestvpn",
    )

    /**
     * Softer set: installed alone proves nothing, so these packages are not
     * part of the installed-app flag.
     */
    val SOFTER_PACKAGES: Set<String> = setOf(
        "com.duckduckgo.mobile.android",            // DuckDuckGo Browser
        "org.mozilla.focus",                        // Firefox Focus
        "com.avast.android.secure.browser",         // Avast Secure Browser
        "com.microsoft.emmx",                       // Microsoft Edge
    )

    /**
     * Covers both package sets, so softer packages also get a readable name. Any package missing
     * here falls back in friendlyName.
     */
    private val FRIENDLY_NAMES: Map<String, String> = mapOf(
        "org.torproject.torbrowser" to "Tor Browser",
        "org.torproject.android" to "Orbot",
        "com.psiphon3" to "Psiphon",
        "org.getlantern.lantern" to "Lantern",
        "com.brave.browser" to "Brave Browser",
        "com.opera.browser" to "Opera Browser",
        "com.opera.browser.beta" to "Opera Browser Beta",
        "com.opera.gx" to "Opera GX",
        "com.opera.mini.native" to "Opera Mini",
        "com.aloha.browser" to "Aloha Browser",
        "com.cloudflare.onedotonedotonedotone" to "Cloudflare WARP",
        "com.nordvpn.android" to "NordVPN",
        "com.expressvpn.vpn" to "ExpressVPN",
        "com.surfshark.vpnclient.android" to "Surfshark",
        "com.privateinternetaccess.android" to "Private Internet Access",
        "ch.protonvpn.android" to "Proton VPN",
        "net.mullvad.mullvadvpn" to "Mullvad VPN",
        "com.windscribe.vpn" to "Windscribe",
        "com.tunnelbear.android" to "TunnelBear",
        "com.ixolit.ipvanish" to "IPVanish",
        "de.mobileconcepts.cyberghost" to "CyberGhost",
        "com.goldenfrog.vyprvpn.app" to "VyprVPN",
        "com.hidemyass.hidemyassprovpn" to "HMA VPN",
        "com.strongvpn" to "StrongVPN",
        "net.ivpn.client" to "IVPN",
        "com.adguard.vpn" to "AdGuard VPN",
        "org.mozilla.firefox.vpn" to "Mozilla VPN",
        "com.avast.android.vpn" to "Avast SecureLine VPN",
        "com.avg.android.vpn" to "AVG Secure VPN",
        "com.bitdefender.vpn" to "Bitdefender VPN",
        "com.kaspersky.secure.connection" to "Kaspersky VPN",
        "net.openvpn.openvpn" to "OpenVPN Connect",
        "de.blinkt.openvpn" to "OpenVPN for Android",
        "com.wireguard.android" to "WireGuard",
        "free.vpn.unblock.proxy.turbovpn" to "Turbo VPN",
        "com.jrzheng.supervpnfree" to "SuperVPN",
        "com.vpnmaster.superfreevpn" to "VPN Master",
        "com.hexatiletech.freevpn" to "HexaTile VPN",
        "com.purevpn.android" to "PureVPN",
        "com.fastestvpn" to "FastestVPN",
        "com.duckduckgo.mobile.android" to "DuckDuckGo Browser",
        "org.mozilla.focus" to "Firefox Focus",
        "com.avast.android.secure.browser" to "Avast Secure Browser",
        "com.microsoft.emmx" to "Microsoft Edge",
    )

    /**
     * Unlisted packages fall back to the last dot segment, so "com.example.fastvpn" gives
     * "fastvpn". A name with no dot is returned whole.
     */
    fun friendlyName(pkg: String): String = FRIENDLY_NAMES[pkg] ?: pkg.substringAfterLast('.')

    /**
     * A VPN *is* up (system VPN transport present) but OUR tunnel is not.
     * Our own tunnel also shows as a system VPN transport, so it must be
     * excluded or every phone with the app on would read "another VPN is active".
     */
    fun hasForeignVpn(ourTunnelUp: Boolean, systemHasVpnTransport: Boolean): Boolean =
        systemHasVpnTransport && !ourTunnelUp

    /** True when any network reports a VPN transport. */
    fun anyNetworkHasVpnTransport(networkVpnFlags: List<Boolean>): Boolean = networkVpnFlags.any { it }

    /**
     * The installed proxy/VPN apps by package name: the installed packages
     * that are in [ALWAYS_PAGE_PACKAGES].
     */
    fun installedProxyApps(installedPackages: Set<String>): Set<String> =
        installedPackages.intersect(ALWAYS_PAGE_PACKAGES)

    /**
     * True when at least one installed package is in ALWAYS_PAGE_PACKAGES. SOFTER_PACKAGES never
     * count, and an empty set gives false.
     */
    fun proxyAppInstalled(installedPackages: Set<String>): Boolean =
        installedProxyApps(installedPackages).isNotEmpty()

    /**
     * Flags present right now — ORDER-STABLE (sorted), so the sticky merge is
     * deterministic. Installed packages are passed in by the caller.
     */
    fun liveFlags(
        ourTunnelUp: Boolean,
        systemHasVpnTransport: Boolean,
        installedPackages: Set<String>,
    ): List<String> {
        val out = mutableListOf<String>()
        if (hasForeignVpn(ourTunnelUp, systemHasVpnTransport)) out += "foreign_vpn_active"
        if (proxyAppInstalled(installedPackages)) out += "proxy_app_installed"
        // Sorting puts "foreign_vpn_active" before "proxy_app_installed" whatever the append
        // order. With neither condition met, the list is empty.
        return out.sorted()
    }

    /** Sticky merge: new flags are recorded, nothing is cleared. */
    fun mergeFlags(sticky: List<String>, live: List<String>): List<String> =
        (sticky + live).toSortedSet().toList()

    /** Transition table: POST only on a flag-set CHANGE; CANCEL only on →empty; else NONE. */
    fun notificationTransition(prev: Set<String>, curr: Set<String>): NotifyAction = when {
        // The empty checks must come before the equality test, so a non-empty to empty change
        // cancels instead of falling through to POST. Example: {a} to {a,b} posts, {a,b} to {}
        // cancels, and {} to {} does nothing.
        curr.isEmpty() && prev.isEmpty() -> NotifyAction.NONE // nothing before, nothing now
        curr.isEmpty() -> NotifyAction.CANCEL                 // cleared → dismiss
        prev == curr -> NotifyAction.NONE                     // unchanged → don't re-post
        else -> NotifyAction.POST
    }

    /**
     * Which package a notification deep-link opens: the FIRST matched
     * package in alphabetical order, so the target is stable and
     * test-pinnable rather than depending on Set iteration order.
     * Null = nothing matched.
     */
    fun deepLinkTargetPackage(matched: Set<String>): String? = matched.minOrNull()
}
