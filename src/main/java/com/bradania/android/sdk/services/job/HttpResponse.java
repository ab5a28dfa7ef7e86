/*
 * Immutable pair of status code and body that HttpClient.post builds; a 4xx or 5xx reply still
 * yields one, carrying the error body.
 */
package com.bradania.android.sdk.services.job;

/** Status code and body of an HTTP call. */
public class HttpResponse {
    private final int code;
    private final String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() { return code; }
    public String getBody() { return body; }
}
