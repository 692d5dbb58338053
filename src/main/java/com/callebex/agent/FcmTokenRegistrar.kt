package com.callebex.agent

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Keeps the FCM token in [Store] and registers it with the API for this enrolled phone
 * (`POST {baseUrl}/push-tokens`). Until the phone is enrolled and signed in, the token waits
 * in `pendingFcmToken`. Both calls block on the network: call them off the main thread.
 */
object FcmTokenRegistrar {
    fun registerToken(
        context: Context,
        token: String,
        openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
    ) {
        val store = Store(context)
        store.fcmToken = token
        store.pendingFcmToken = token
        registerPendingToken(context, openConnection)
    }

    /**
     * Registers the pending token, or the kept token when this enrollment has none registered
     * (after a reset). True when a token was registered; otherwise the token stays pending.
     */
    fun registerPendingToken(
        context: Context,
        openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
    ): Boolean {
        val store = Store(context)
        val token = store.pendingFcmToken ?: store.fcmToken?.takeIf { store.fcmPushTokenId.isNullOrBlank() } ?: return false
        val baseUrl = store.baseUrl
        val bearer = store.accountBearerToken
        val deviceId = store.deviceId
        if (!store.isEnrolled() || baseUrl.isNullOrBlank() || bearer.isNullOrBlank() || deviceId.isNullOrBlank()) {
            store.pendingFcmToken = token
            return false
        }
        val pushTokenId = post(baseUrl, bearer, deviceId, token, openConnection)
        if (pushTokenId == null) {
            store.pendingFcmToken = token
            return false
        }
        store.fcmPushTokenId = pushTokenId
        store.fcmRegisteredAtIso = Heartbeat.nowIso()
        store.pendingFcmToken = null
        return true
    }

    /** The server's id for the registered token, or null when the request failed. */
    private fun post(
        baseUrl: String,
        bearerToken: String,
        deviceId: String,
        token: String,
        openConnection: (URL) -> HttpURLConnection,
    ): String? = try {
        val body = JSONObject().put("deviceId", deviceId).put("token", token)
        val (code, json) = sendJson(openConnection, baseUrl.trimEnd('/') + "/push-tokens", "POST", bearerToken, body)
        json.optString("pushTokenId").takeIf { code in 200..299 && it.isNotBlank() }
    } catch (_: Exception) {
        null
    }
}
