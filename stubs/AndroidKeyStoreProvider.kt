/*
 * Stand-in for Android's hardware-backed "AndroidKeyStore" provider, which Robolectric lacks: it
 * keeps generated EC key pairs in memory by alias and hands the crypto on to Bouncy Castle.
 */
package unnamed

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore2.AndroidKeyStoreSpi

import java.io.InputStream
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec

private val entries = HashMap<String, KeyStore.PrivateKeyEntry>()

private fun unsupported(): Nothing = throw UnsupportedOperationException()

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Device key store stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
        put("Signature.SHA256withECDSA", "org.bouncycastle.jcajce.provider.asymmetric.ec.SignatureSpi\$ecDSA256")
    }

    // Carries the public key of a pair, as the device's self-signed certificate does.
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = unsupported()
        override fun verify(key: PublicKey, provider: String) = unsupported()
        override fun toString() = "KeyCertificate($key)"
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias = ""

        override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("EC", "BC")
            generator.initialize(256)
            val pair = generator.generateKeyPair()
            entries[alias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(KeyCertificate(pair.public)))
            return pair
        }
    }

    // Takes the framework's store for the members that the module never calls.
    class Store : AndroidKeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?) = entries[alias]
    }
}
