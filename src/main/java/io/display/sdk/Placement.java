package io.display.sdk;

import io.display.sdk.exceptions.DioSdkException;

import java.util.HashMap;

/**
 * An ad slot of the app, known from init; it keeps its live ad requests by request id.
 */
public class Placement {
    public String id;
    public HashMap<String, AdRequest> adRequests = new HashMap<>();

    public Placement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public AdRequest newAdRequest() {
        AdRequest request = new AdRequest(id);
        adRequests.put(request.getId(), request);
        return request;
    }

    public AdRequest getAdRequestById(String requestId) throws DioSdkException {
        AdRequest request = adRequests.get(requestId);
        if (request == null) throw new DioSdkException("No ad request with id " + requestId);
        return request;
    }

    public void destroyAdRequest(String requestId) {
        adRequests.remove(requestId);
    }
}
