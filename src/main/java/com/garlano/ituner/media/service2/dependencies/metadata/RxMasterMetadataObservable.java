package com.garlano.ituner.media.service2.dependencies.metadata;

import com.garlano.ituner.media.player.LocalRemotePlayer;
import com.garlano.ituner.utils.Utils;
import com.garlano.mytuner.dataprovider.api.APIResponse;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

/**
 * Polls the server metadata and, only once the server reports no metadata available, switches to
 * ICY metadata from the player.
 */
public class RxMasterMetadataObservable {

	private static final long SERVER_METADATA_REPEAT_SECONDS = 15L;
	/**
	 * With 15 seconds and 2 retries, a failing server is tried again after 15 and 30 seconds, and
	 * the third error ends the chain.
	 */
	private static final int SERVER_FAILED_RETRIES = 2;

	public static Observable<MetadataResponse> observeMetadata(LocalRemotePlayer player,
	                                         long stationId,
											 String radioSlug,
	                                         String streamURL,
	                                         String token) {
		// concat subscribes to the ICY source only after the server source completes, which
		// happens when takeWhile hits a no-metadata flag; a server error past the retries skips
		// ICY and yields the "MASTER_ERROR" item instead.
		return Observable
				.concat(
						// Keep observing on master server metadata thread
						RxServerMetadataObservable
								// Load server metadata
								.getObservable(stationId, streamURL, token)
								// Repeat every X seconds
								.repeatWhen(completed -> completed.delay(SERVER_METADATA_REPEAT_SECONDS, TimeUnit.SECONDS))
								// Stop once the server reports that no metadata is available
								.takeWhile(rxServerMetadataResult -> rxServerMetadataResult.getApiMetadata() == null
										|| !rxServerMetadataResult.getApiMetadata().getNoMetadataAvailable())
								// Parse and return parsed metadata
								.map(rxServerMetadataResult -> parseApiMetadata(rxServerMetadataResult, radioSlug))
								// Distinct until changed
								.distinctUntilChanged()
								// Retry on any error with X retry attempts
								.retryWhen(observable -> retryAttemptsWithDelay(
										observable, SERVER_METADATA_REPEAT_SECONDS, SERVER_FAILED_RETRIES)),
						// or keep observing ICY thread
						RxIcyMetadataObservable.getObservable(player, radioSlug)
				)
				.onErrorReturnItem(MetadataResponse.emptyResponse(radioSlug, Utils.getCurrentDate(), "MASTER_ERROR"))
				;
	}


	/**
	 * zipWith ends the retry signal after total errors, and the next error is then passed on; each
	 * retry waits delaySeconds regardless of the attempt number.
	 */
	private static Observable<?> retryAttemptsWithDelay(Observable<Throwable> observable, long delaySeconds, int total) {
		return observable
				// Listen throwables
				.zipWith(
						// And use them with this range of retry enumerators
						Observable.range(0, total),
						// Just return enumerator (attempt count)
						(throwable, counter) -> counter)
				// And wait x seconds on each one of the retries
				.flatMap(counter -> Observable.timer(delaySeconds, TimeUnit.SECONDS));
	}

	private static MetadataResponse parseApiMetadata(RxServerMetadataResult rxServerMetadataResult, String radioSlug) {

		APIResponse.RadioMetadata apiMetadata = rxServerMetadataResult.getApiMetadata();

		// A null payload means the request failed or had no stream URL, and is kept as an empty
		// "MASTER_API_NULL" response rather than stopping the polling.
		if (apiMetadata == null) {
			return MetadataResponse.emptyResponse(
					radioSlug, rxServerMetadataResult.getRequestDate(), "MASTER_API_NULL");
		}

		return new MetadataResponse(apiMetadata.getArtistName(),
				apiMetadata.getTrackName(),
				apiMetadata.getArtworkUrlLarge(),
				apiMetadata.getMetadata(),
				apiMetadata.getItunesSongId(),
				apiMetadata.getPreviewUrl(),
				radioSlug,
				rxServerMetadataResult.getRequestDate(),
				// If everything went fine, is safe to consider response did come from the API
				"MASTER_API_PARSE");
	}
}
