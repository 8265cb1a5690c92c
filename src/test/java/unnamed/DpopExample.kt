// The start: does the host's part, installing the key store, loading the module and calling both
// functions by name with -Did and -Dpayload.
package unnamed

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.security.Security

@RunWith(RobolectricTestRunner::class)
class DpopExample {
    @Test
    fun run() {
        Security.addProvider(AndroidKeyStoreProvider())
        val module = DpopModule().definition()
        val id = System.getProperty("id")
        println("publicKey: " + module.call("publicKey", id, true))
        println("signDer: " + module.call("signDer", id, System.getProperty("payload")))
    }
}
