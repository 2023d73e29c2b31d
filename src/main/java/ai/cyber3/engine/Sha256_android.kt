/*
 * Android SHA-256 via the JDK MessageDigest, returning the 32-byte digest.
 */
package ai.cyber3.engine

import java.security.MessageDigest

actual fun sha256(data: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(data)
