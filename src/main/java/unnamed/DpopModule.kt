/*
 * Exposes two module functions that share one device signing key per id, kept through Vault.
 * publicKey checks the id, fetches or creates the EC key under a shared lock, and returns a
 * base64url thumbprint of its JWK form. signDer fetches the same key under the same lock and signs
 * the payload, but never creates a key.
 */
package unnamed

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import com.google.gson.Gson

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.util.regex.Pattern

class DpopModule : BaseModule() {
    companion object {
        private val lock = Any()

        /**
         * Only exactly 64 lowercase hex characters pass; anything else reports through Errors.fail
         * and yields null, which callers turn into a null result.
         */
        private fun formatKeyId(  deviceKeyId: String): String? {
            if (Pattern.compile("[a-f0-9]{64}").matcher(deviceKeyId).matches()) return "ktoest.dpop.v1.$deviceKeyId"
            Errors.fail("Invalid device key ID")
            return null
        }

        // Encodes an EC coordinate as an unpadded base64url string of exactly 32 bytes,
        // dropping the sign byte and left-padding with zeros.
        private fun encodeCoordinate(  coordinate: BigInteger): String? {
            var start = 0
            val bytes = coordinate.toByteArray()
            // toByteArray is two's complement, so a 256-bit value with its top bit set gains a
            // leading zero byte, giving 33 bytes; skipping it leaves 32.
            if (bytes.size == 33 && bytes[0].toInt() == 0) start = 1
            val len = bytes.size - start
            // A length of 33 after skipping means the value exceeds 32 bytes; a short value such
            // as 1 is allowed and padded.
            if (len < 1 || len >= 33) {
                Errors.fail("Invalid EC coordinate")
                return null
            }
            val result = ByteArray(32)
            copyRange(32 - len, start, bytes.size, bytes, result)
            return Base64.encodeToString(result, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
    }

    override fun definition() = ModuleDefinition {
        Name("KtoestDpop")

        Function("publicKey") { deviceKeyId: String, showContent: Boolean ->
            var keyId = formatKeyId(deviceKeyId) ?: return@Function null
            val entry: KeyStore.Entry?
            var publicKey: ECPublicKey
            // Holding the lock over lookup and possible generation keeps two concurrent calls from
            // both generating a key for one alias.
            synchronized(lock) {
                entry = Vault.getKeyEntry(keyId, {
                    val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, Vault.PROVIDER)
                    // Below API 23 only the key size is given; from 23 on, a spec bound to the
                    // alias limits the key to signing with SHA-256.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) generator.initialize(Vault.KEY_SIZE, SecureRandom())
                    else {
                        val spec = KeyGenParameterSpec.Builder(keyId, KeyProperties.PURPOSE_SIGN)
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .build()
                        generator.initialize(spec, SecureRandom())
                    }
                    val keyPair = generator.generateKeyPair()
                    Vault.onKeyGenerated(keyId)
                    keyPair
                })
                // The casts throw if the entry is not a private-key entry with an EC public key.
                publicKey = (entry as KeyStore.PrivateKeyEntry).certificate.publicKey as ECPublicKey
            }
            val xPoint = publicKey.w.affineX
            val yPoint = publicKey.w.affineY
            val xPointString = encodeCoordinate(xPoint) ?: return@Function null
            val yPointString = encodeCoordinate(yPoint) ?: return@Function null
            val publicKeyInfo = mapOf("crv" to "P-256", "kty" to "EC",
                "x" to xPointString, "y" to yPointString,)
            // The thumbprint hashes this JSON exactly as Gson writes it, so member order and
            // strings decide its value.
            val hashDigest = hashBytes(Gson().toJson(publicKeyInfo))
            val jwkThumbprint = Base64.encodeToString(hashDigest, Base64.URL_SAFE or
                    Base64.NO_WRAP or
                    Base64.NO_PADDING)
            // keyThumprint is always present; keyContent is added only when showContent is true.
            mapOf("keyThumprint" to jwkThumbprint).plus(
                if (showContent) {
                    mapOf("keyContent" to publicKeyInfo)
                } else {
                    mapOf()
                }
            )
        }

        Function("signDer") { deviceKeyId: String, payload: String ->
            val keyId = formatKeyId(deviceKeyId) ?: return@Function null
            var entry: KeyStore.Entry?
            synchronized(lock) {
                // The supplier throws instead of generating a key, so signing never creates a key.
                entry = Vault.getKeyEntry(keyId, { throw Errors.KeyNotInitializedException() })
            }
            if (entry == null) null else Signature.getInstance(
                Vault.SIGNATURE_DER, Vault.PROVIDER)
                .signAndEncodePayload(payload, (entry as? KeyStore.PrivateKeyEntry)?.privateKey)
        }
    }
}
