// Reports the module's failures; fail reports and returns, leaving the result to its caller.
package unnamed

import android.util.Log

object Errors {
    fun fail(message: String) {
        Log.e("KtoestDpop", message)
    }

    class KeyNotInitializedException : Exception("No key for this device key ID yet")
}
