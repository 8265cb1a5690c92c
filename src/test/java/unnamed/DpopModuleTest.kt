/*
 * Tests both module functions by name against the in-memory key store. publicKey should return a
 * P-256 key and its thumbprint, and signDer's signature should verify with the stored key.
 * Malformed ids should give null, and signing for an unknown id should throw without creating a
 * key.
 */
package unnamed

import android.os.Build
import android.util.Base64

import com.google.gson.Gson

import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

import java.math.BigInteger
import java.security.*
import java.security.interfaces.ECPublicKey
import java.security.spec.ECPoint

@RunWith(RobolectricTestRunner::class)
class DpopModuleTest {
    private val module = DpopModule().definition()
    /**
     * 64 lowercase hex characters; the uppercase form and the bare "0a" below are expected to give
     * null.
     */
    private val id = "0a".repeat(32)

    @Before
    fun install() {
        Security.addProvider(AndroidKeyStoreProvider())
    }

    /**
     * Passing fail() as generate makes a missing key fail the test instead of creating one.
     */
    private fun storedKey() = (Vault.getKeyEntry("ktoest.dpop.v1.$id") { fail() } as KeyStore.PrivateKeyEntry)
        .certificate.publicKey as ECPublicKey

    private fun decode(text: Any?) = Base64.decode(text as String, Base64.URL_SAFE)

    @Test
    fun publicKeyGivesTheThumbprintOfOneKeyPerId() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        val first = module.call("publicKey", id, true) as Map<*, *>
        val content = first["keyContent"] as Map<*, *>
        val x = decode(content["x"])
        val y = decode(content["y"])
        assertEquals(listOf("EC", "P-256", 32, 32), listOf(content["kty"], content["crv"], x.size, y.size))
        // BigInteger(1, bytes) reads the coordinates as unsigned, so a high first bit cannot make
        // them negative.
        assertEquals(storedKey().w, ECPoint(BigInteger(1, x), BigInteger(1, y)))
        // TreeMap sorts the members by name before they are hashed.
        assertArrayEquals(hashBytes(Gson().toJson(java.util.TreeMap(content))), decode(first["keyThumprint"]))
        assertEquals(mapOf("keyThumprint" to first["keyThumprint"]), module.call("publicKey", id, false))
        assertNotEquals(first, module.call("publicKey", "1b".repeat(32), true))
    }

    @Test
    fun signDerSignsWithTheKeyOfThatId() {
        module.call("publicKey", id, false)
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(storedKey())
        verifier.update("hello".toByteArray())
        // The signature is decoded as plain base64, unlike the URL-safe key fields.
        assertTrue(verifier.verify(Base64.decode(module.call("signDer", id, "hello") as String, Base64.DEFAULT)))
    }

    @Test
    fun badIdsGiveNullAndSigningNeverCreatesAKey() {
        assertNull(module.call("publicKey", id.uppercase(), true))
        assertNull(module.call("signDer", "0a", "hello"))
        // Throws twice: the first call created no key.
        repeat(2) {
            assertThrows(Errors.KeyNotInitializedException::class.java) { module.call("signDer", "2c".repeat(32), "") }
        }
    }
}
