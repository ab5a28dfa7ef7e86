// Stand-in for the verification engine's error reporting (not in the tree): errors are logged, nothing is sent.
package p.haeg.adapters

import android.util.Log

enum class ErrorType { SDK_EXCEPTION }

object ErrorReporter {
    fun reportError(e: Throwable, key: String, type: ErrorType, name: String, extra: Any?) {
        Log.w("ErrorReporter", "$type $key $name", e)
    }
}
