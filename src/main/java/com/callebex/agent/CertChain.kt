/*
 * Helpers that decide on regeneration and chain inclusion, and encode each certificate in order.
 */
package com.callebex.agent

import java.security.cert.Certificate

/**
 * Any non-null challenge, even an empty one, forces regeneration.
 */
internal fun shouldRegenerate(exists: Boolean, challenge: ByteArray?): Boolean {
    return !exists || challenge != null
}

/**
 * Single-certificate chains are excluded.
 */
internal fun includeCertChain(chain: Array<Certificate>?): Boolean {
    return chain != null && chain.size > 1
}

internal fun encodeCertChain(
    chain: Array<Certificate>,
    encode: (ByteArray) -> String,
): List<String> {
    return chain.map { certificate ->
        encode(certificate.encoded)
    }
}
