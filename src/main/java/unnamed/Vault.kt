// Keeps the device signing keys in the platform key store; generate runs only for a missing alias.
package unnamed

import android.util.Log

import java.security.KeyStore

object Vault {
    const val PROVIDER = "AndroidKeyStore"
    const val KEY_SIZE = 256
    const val SIGNATURE_DER = "SHA256withECDSA"

    fun getKeyEntry(alias: String, generate: () -> Any): KeyStore.Entry? {
        val keyStore = KeyStore.getInstance(PROVIDER)
        keyStore.load(null)
        if (!keyStore.containsAlias(alias)) generate()
        return keyStore.getEntry(alias, null)
    }

    fun onKeyGenerated(alias: String) {
        Log.i("Vault", "Generated key $alias")
    }
}
