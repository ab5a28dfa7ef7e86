/*
 * setResult(NO_RESULT), which is -1, clears the result, so hasResult answers false again. Log
 * lines use the runtime subclass's simple name as their tag.
 */
package p.haeg.adapters

import android.util.Log

/**
 * Base of the trackers that check how an ad network calls the app: keeps the result code the engine
 * sets for the current ad (NO_RESULT until then) and logs under the tracker's name.
 */
abstract class BaseTracker {
    /**
     * Volatile, so a code set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var resultCode: Int = NO_RESULT

    fun setResult(code: Int) {
        resultCode = code
    }

    fun hasResult(): Boolean = resultCode != NO_RESULT

    fun getResultCode(): Int = resultCode

    fun logInfo(message: String) {
        Log.i(javaClass.simpleName, message)
    }

    fun logWarning(message: String) {
        Log.w(javaClass.simpleName, message)
    }

    fun logError(message: String) {
        Log.e(javaClass.simpleName, message)
    }

    companion object {
        const val NO_RESULT = -1
    }
}
