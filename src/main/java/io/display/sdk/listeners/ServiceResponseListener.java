/*
 * Callback for a service call: the parsed JSON on success, or a message with optional JSON on
 * error.
 */
package io.display.sdk.listeners;

import org.json.JSONObject;

public interface ServiceResponseListener {
    void onSuccessResponse(JSONObject response);

    /**
     * error is the server's JSON answer, or null when there was none.
     */
    void onErrorResponse(String responseMessage, JSONObject error);
}
