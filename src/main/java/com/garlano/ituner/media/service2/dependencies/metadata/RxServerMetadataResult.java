/*
 * Immutable pair of a now-playing response from the metadata server and the time of its request.
 * The stored date lets callers tell how old the answer is. The response may be null when the
 * request failed or had no stream URL.
 */
package com.garlano.ituner.media.service2.dependencies.metadata;

import com.garlano.mytuner.dataprovider.api.APIResponse;

import java.util.Date;

/**
 * One answer of the metadata server: the station's now-playing data (null when the request failed
 * or had no stream URL) and when it was asked for.
 */
public class RxServerMetadataResult {
    private final APIResponse.RadioMetadata apiMetadata;
    private final Date requestDate;

    public RxServerMetadataResult(APIResponse.RadioMetadata apiMetadata, Date requestDate) {
        this.apiMetadata = apiMetadata;
        this.requestDate = requestDate;
    }

    public APIResponse.RadioMetadata getApiMetadata() {
        return apiMetadata;
    }

    public Date getRequestDate() {
        return requestDate;
    }
}
