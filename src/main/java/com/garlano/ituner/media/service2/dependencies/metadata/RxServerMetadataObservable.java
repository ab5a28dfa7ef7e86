package com.garlano.ituner.media.service2.dependencies.metadata;

import com.garlano.ituner.utils.Utils;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.garlano.mytuner.dataprovider.api.MetadataAPI;

import io.reactivex.Observable;

import java.util.Date;

public class RxServerMetadataObservable {

	/**
	 * Each subscription makes one request and completes, so repeat and retry run a new call each
	 * time.
	 */
	public static Observable<RxServerMetadataResult> getObservable(long radioId, String streamUrl, String token) {
		// Declare master station metadata observable
		return Observable.fromCallable(() -> executeApiCall(radioId, streamUrl, token));
	}

	private static RxServerMetadataResult executeApiCall(long radioid, String streamUrl, String masterToken) {
		// Date on request for result data parsing
		Date requestDate = Utils.getCurrentDate();

		// Store the server metadata model
		APIResponse.RadioMetadata apiMetadata = null;
		// Without a stream URL no request is made and the result carries no metadata.
		if (streamUrl == null) {
			return new RxServerMetadataResult(null, requestDate);
		}

		// Try to get data from the master API (silently)
		try {
			apiMetadata = MetadataAPI.getMetadataForRadio(
					masterToken, radioid,
					System.currentTimeMillis() / 1000,
					streamUrl);
		} catch (Throwable e) { }

		return new RxServerMetadataResult(apiMetadata, requestDate);
	}

	private RxServerMetadataObservable() {}
}
