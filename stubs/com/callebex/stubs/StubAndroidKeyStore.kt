/*
 * Stand-in for the phone's hardware key store: a software "AndroidKeyStore" JCA provider, so that
 * the app's DeviceKey runs unchanged on the JVM. It keeps EC keys in memory under their alias,
 * generates them from a KeyGenParameterSpec (no StrongBox here: a StrongBox request fails as on a
 * phone without one), and gives each key a certificate chain: a self-signed certificate, or, when
 * the spec carries an attestation challenge, a leaf that holds the challenge in the key
 * attestation extension, signed by this store's own attestation root. Installed by the host side
 * only (tests' startBackend and StartApp), never by the app.
 */
package com.callebex.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

object StubAndroidKeyStore {
    const val NAME = "AndroidKeyStore"

    /** The key attestation extension; its KeyDescription holds the challenge as field 4. */
    const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"

    /** Installs a fresh, empty software key store under the name the app asks for. */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(SoftwareKeyStore())
    }

    /** The attestation challenge in [certificate]'s KeyDescription, or null when it has none. */
    fun attestationChallenge(certificate: java.security.cert.X509Certificate): ByteArray? {
        val ext = certificate.getExtensionValue(ATTESTATION_OID) ?: return null
        val description = DERSequence.getInstance(DEROctetString.getInstance(ext).octets)
        return DEROctetString.getInstance(description.getObjectAt(4)).octets
    }

    private class Entry(val key: PrivateKey, val chain: Array<Certificate>, val created: Date)

    private class SoftwareKeyStore : Provider(NAME, "1.0", "Software stand-in for the Android key store") {
        val keyEntries = ConcurrentHashMap<String, Entry>()
        val root: KeyPair = ecPair(ECGenParameterSpec("secp256r1"))
        val rootCertificate = certificate("Stand-in attestation root", root.public, "Stand-in attestation root", root.private, null)

        init {
            putService(service("KeyStore", NAME) { Store(this) })
            putService(service("KeyPairGenerator", "EC") { Generator(this) })
        }

        private fun service(type: String, algorithm: String, create: () -> Any) =
            object : Service(this, type, algorithm, "com.callebex.stubs.StubAndroidKeyStore", null, null) {
                override fun newInstance(constructorParameter: Any?): Any = create()
            }
    }

    private class Generator(val store: SoftwareKeyStore) : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("The key store needs a KeyGenParameterSpec.")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("The key store needs a KeyGenParameterSpec.")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("The key pair generator was not initialised.")
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("This device has no StrongBox.")
            // Only the curve, the alias and the challenge are taken from the spec. Key size,
            // purposes, digests, user authentication and the certificate subject, serial and
            // validity are ignored. Android applies all of these, and when given a key size but no
            // curve, it picks the curve from that size.
            val pair = ecPair(spec.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1"))
            val alias = spec.keystoreAlias
            val challenge = spec.attestationChallenge
            val chain: Array<Certificate> = if (challenge == null) {
                arrayOf(certificate(alias, pair.public, alias, pair.private, null))
            } else {
                val issuer = "Stand-in attestation root"
                arrayOf(certificate(alias, pair.public, issuer, store.root.private, challenge), store.rootCertificate)
            }
            // The stored private key is an ordinary software key whose encoded bytes can be read,
            // unlike an Android key store key, whose material stays inside the store.
            store.keyEntries[alias] = Entry(pair.private, chain, Date())
            return pair
        }
    }

    private class Store(val store: SoftwareKeyStore) : KeyStoreSpi() {
        private val entries get() = store.keyEntries
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.clone()
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.first()
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // A password is ignored and a null chain is stored as empty. Android instead refuses
            // password-protected entries and needs a certificate chain with a private key.
            entries[alias] = Entry(key as PrivateKey, chain.orEmpty().map { it }.toTypedArray(), Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("The key store does not import encoded keys.")
        /**
         * Certificate-only entries are refused here and never reported, while Android's key store
         * accepts trusted certificate entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("The key store holds key entries only.")
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.chain.firstOrNull() == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The key store cannot be exported.")
        /**
         * Loading ignores its stream and password, whereas Android's key store refuses an input
         * stream and expects load(null).
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        /** Keys are read without a password, as on the phone: `getEntry(alias, null)`. */
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            entries[alias]?.let { KeyStore.PrivateKeyEntry(it.key, it.chain) }
    }

    private fun ecPair(spec: ECGenParameterSpec): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(spec) }.generateKeyPair()

    /** An X.509 certificate for [key], signed SHA256withECDSA by [signer]. */
    private fun certificate(subject: String, key: PublicKey, issuer: String, signer: PrivateKey, challenge: ByteArray?): Certificate {
        val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(BigInteger(63, SecureRandom())))
            setSignature(algorithm)
            setIssuer(X500Name("CN=$issuer"))
            setSubject(X500Name("CN=$subject"))
            setStartDate(Time(Date(System.currentTimeMillis() - 60_000)))
            setEndDate(Time(Date(System.currentTimeMillis() + 10L * 365 * 24 * 3600 * 1000)))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.encoded))
            if (challenge != null) {
                // KeyDescription: version, level, keymaster version, level, challenge, unique id, lists.
                val description = DERSequence(arrayOf<ASN1Encodable>(
                    ASN1Integer(3), ASN1Enumerated(0), ASN1Integer(4), ASN1Enumerated(0),
                    DEROctetString(challenge), DEROctetString(ByteArray(0)), DERSequence(), DERSequence(),
                ))
                setExtensions(Extensions(Extension(ASN1ObjectIdentifier(ATTESTATION_OID), false, DEROctetString(description))))
            }
        }.generateTBSCertificate()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(signer)
            update(tbs.encoded)
            sign()
        }
        val der = DERSequence(arrayOf<ASN1Encodable>(tbs, algorithm, DERBitString(signature))).encoded
        return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream())
    }
}
