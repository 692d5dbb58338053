package com.callebex.agent

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.ECGenParameterSpec

/**
 * Hardware-backed EC signing key for the device. Tries StrongBox first;
 * falls back to a standard AndroidKeyStore key on devices without it.
 */
object DeviceKey {
    const val KEYSTORE = "AndroidKeyStore"

    const val ALIAS = "callebex_device_key"

    /**
     * AndroidKeyStore must be loaded before use; load(null) is the form it takes, and each call
     * gets a fresh instance.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    fun exists(): Boolean = keyStore().containsAlias(ALIAS)

    /**
     * Delete the device's hardware-backed key. Safe to call when absent.
     */
    fun clear() {
        if (exists()) keyStore().deleteEntry(ALIAS)
    }

    fun getOrCreate(challenge: ByteArray? = null) {
        if (!shouldRegenerate(exists(), challenge)) return
        // Drop any existing key before generating a new one.
        if (exists()) keyStore().deleteEntry(ALIAS)
        // The key is sign-only, and setDigests below limits it to SHA-256, which is why sign()
        // uses SHA256withECDSA.
        val purposes = KeyProperties.PURPOSE_SIGN

        /** One generation strategy: StrongBox vs standard Keystore, with or without the attestation challenge. */
        data class Attempt(val strongBox: Boolean, val withChallenge: Boolean)

        fun spec(attempt: Attempt): KeyGenParameterSpec {
            val b = KeyGenParameterSpec.Builder(ALIAS, purposes)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
            // Bind the challenge only when this attempt asks for it.
            if (attempt.withChallenge && challenge != null) {
                b.setAttestationChallenge(challenge)
            }
            /**
             * setIsStrongBoxBacked exists only from API 28, so on older releases a strongBox
             * attempt builds the same standard key as its fallback.
             */
            if (attempt.strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                b.setIsStrongBoxBacked(true)
            }
            return b.build()
        }

        // With a challenge, try challenged keys first (StrongBox, then
        // standard Keystore). Unchallenged keys always follow as the last
        // fallback, again StrongBox first: on devices without StrongBox,
        // generation throws and a standard AndroidKeyStore key is used instead.
        val tryOrder = buildList {
            // With a challenge, four attempts run; without one, only the last two run.
            if (challenge != null) {
                add(Attempt(strongBox = true, withChallenge = true))
                add(Attempt(strongBox = false, withChallenge = true))
            }
            add(Attempt(strongBox = true, withChallenge = false))
            add(Attempt(strongBox = false, withChallenge = false))
        }
        var lastError: Exception? = null
        for (attempt in tryOrder) {
            // Each attempt starts from an empty alias, so a key left by an earlier attempt never
            // survives.
            if (exists()) keyStore().deleteEntry(ALIAS)
            try {
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).run {
                    initialize(spec(attempt))
                    generateKeyPair()
                }
                return
            } catch (e: Exception) {
                lastError = e  // try next
            }
        }
        // Reached only when every attempt threw; only the last attempt's error is kept as the
        // cause.
        throw IllegalStateException("key generation failed", lastError)
    }

    /**
     * getCertificate returns null for a missing alias, so this throws when no key exists.
     */
    fun certificate(): Certificate = keyStore().getCertificate(ALIAS)

    /**
     * The full certificate chain (leaf first) for the device key.
     */
    fun certificateChain(): Array<Certificate> = keyStore().getCertificateChain(ALIAS)

    fun publicKey(): PublicKey = certificate().publicKey

    /** SubjectPublicKeyInfo, base64. */
    fun publicSpkiBase64(): String =
        Base64.encodeToString(certificate().publicKey.encoded, Base64.NO_WRAP)

    fun sign(data: ByteArray): ByteArray {
        // The cast throws when the key is absent.
        val entry = keyStore().getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
        return Signature.getInstance("SHA256withECDSA").run {
            initSign(entry.privateKey)
            update(data)
            sign()
        }
    }

    /** True when the key is hardware-backed (Keystore or StrongBox). */
    val isInsideSecureHardware: Boolean
        get() = try {
            // Any failure, including a missing key, reports false.
            val entry = keyStore().getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
            val factory = KeyFactory.getInstance(entry.privateKey.algorithm, KEYSTORE)
            val info = factory.getKeySpec(entry.privateKey, KeyInfo::class.java)
            @Suppress("DEPRECATION")
            info.isInsideSecureHardware
        } catch (_: Exception) {
            false
        }
}
