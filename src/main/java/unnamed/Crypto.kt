// Byte and signing helpers for DpopModule.
package unnamed

import android.util.Base64

import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature

fun hashBytes(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())

// Copies source[start until end] into destination from offset on.
fun copyRange(offset: Int, start: Int, end: Int, source: ByteArray, destination: ByteArray) =
    source.copyInto(destination, offset, start, end)

// Signs the payload's UTF-8 bytes and returns the DER signature in base64.
fun Signature.signAndEncodePayload(payload: String, privateKey: PrivateKey?): String {
    initSign(privateKey)
    update(payload.toByteArray())
    return Base64.encodeToString(sign(), Base64.NO_WRAP)
}
