/*
 * As a data class, two requests with equal fields are equal, and copy changes single fields.
 * isBinaryBody checks only that bodyBytes is not null and ignores bodyText.
 */
package p.haeg.adapters

/**
 * One HTTP request of HttpRequestTask: where it goes, how, and its body (text, or bytes when
 * bodyBytes is set). errorData is handed to the response to name the request in error reports.
 */
data class RequestData(
    val url: String?,
    val connectionType: String?,
    val requestMethod: String = "POST",
    val headers: Map<String, String>? = null,
    val bodyText: String? = null,
    val bodyBytes: String? = null,
    val errorData: Any? = null
) {
    val isBinaryBody: Boolean
        get() = bodyBytes != null
}
