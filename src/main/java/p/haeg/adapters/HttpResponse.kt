/*
 * parsedBody stays null until parseBody is called. hasBody is false for a null or empty body.
 */
package p.haeg.adapters

import com.google.gson.Gson

/**
 * The answer to one HttpRequestTask: status code and body text; parseBody reads the body into
 * responseType (the text itself when that is String or not given).
 */
class HttpResponse<T>(
    val code: Int,
    val body: String?,
    private val responseType: Class<T>?,
    val errorData: Any?
) {
    var parsedBody: T? = null
        private set

    fun hasBody(): Boolean = !body.isNullOrEmpty()

    @Suppress("UNCHECKED_CAST")
    fun parseBody() {
        // Gson returns null for a null or empty body and throws JsonSyntaxException on malformed
        // text.
        parsedBody = when (responseType) {
            null, String::class.java -> body as T?
            else -> Gson().fromJson(body, responseType)
        }
    }
}
