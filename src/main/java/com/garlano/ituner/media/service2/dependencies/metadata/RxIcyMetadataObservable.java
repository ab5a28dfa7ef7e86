/*
 * Turns ICY metadata strings pushed by a player into MetadataResponse values enriched by a song
 * lookup. getObservable subscribes through observeIcyMetadata on the Android main thread, which
 * installs a PlayerMetadataListener on the player. On the IO scheduler it drops null or empty
 * strings and consecutive repeats. Each new string is looked up with getAppleMetadataFromApi and
 * mapped by parseAppleMetadata. Disposing the stream sets the player's listener back to null.
 */
package com.garlano.ituner.media.service2.dependencies.metadata;

import com.garlano.ituner.media.player.LocalRemotePlayer;
import com.garlano.ituner.media.player.listeners.MetadataListener;
import com.garlano.ituner.utils.Utils;
import com.garlano.mytuner.dataprovider.api.apple.AppleSongMetadata;
import com.garlano.mytuner.dataprovider.api.apple.AppleSongsAPI;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

public class RxIcyMetadataObservable {

	private static final String TAG = "RxIcyMetadataObservable";

	public static Observable<MetadataResponse> getObservable(LocalRemotePlayer player,
	                                            String radioSlug) {
		Scheduler mainThread = AndroidSchedulers.mainThread();
		Scheduler ioThread = Schedulers.io();
		return observeIcyMetadata(player)
				// Subscribe ICY on android listener
				.subscribeOn(mainThread)
				// Observe metadatas on IO thread
				.observeOn(ioThread)
				// Filter out empty metadata IDs
				.filter(s -> s != null && !s.isEmpty())
				// Distinct until changed
				.distinctUntilChanged()
				// Flat-map metadata (string response) into MetadataResponse
				.flatMap(metadataIcy -> {
					// Get current time as icy response date
					Date icyResponseDate = Utils.getCurrentDate();
					// The date is captured before the lookup, so the response is stamped with when
					// the ICY string arrived. The error fallback sits on each inner Single, so one
					// failed lookup emits an empty "ICY_ERROR" response and the outer stream keeps
					// running.
					return getAppleMetadataFromApi(metadataIcy, radioSlug)
							.map(response -> parseAppleMetadata(
									response, metadataIcy, radioSlug, icyResponseDate, "ICY_PARSE_APPLE"))
							.onErrorReturnItem(MetadataResponse
									.emptyResponse(radioSlug, icyResponseDate, "ICY_ERROR"))
							.toObservable();
				});
	}

	private static Observable<String> observeIcyMetadata(LocalRemotePlayer player) {
		// Each subscription installs a new listener bound to its own emitter; the player only
		// pushes strings and never completes the stream.
		return Observable.<String>create(emitter -> player.setMetadataListener(new PlayerMetadataListener(emitter)))
				// Reset ICY metadata listener on unsubscribe
				.doOnDispose(() -> player.setMetadataListener(null));
	}

	private static Single<AppleSongMetadata> getAppleMetadataFromApi(String metadataIcy,
	                                                                 String radioSlug) {
		return Single
				// Get metadata from itunes API
				.fromCallable(() -> {
					AppleSongMetadata metadata = AppleSongsAPI.getSongInfo(metadataIcy, radioSlug);
					// RxJava's fromCallable treats a null return as an error, so a missing match
					// becomes EMPTY and goes through parseAppleMetadata instead of the ICY_ERROR
					// fallback.
					return metadata == null ? AppleSongMetadata.EMPTY : metadata;
				});
	}

	/**
	 * Copies the lookup fields as they are and adds the raw ICY string, slug, arrival date and
	 * source tag.
	 */
	private static MetadataResponse parseAppleMetadata(AppleSongMetadata appleMetaData,
	                                                   String metadataIcy,
	                                                   String radioSlug,
	                                                   Date radioStreamResponseDate,
	                                                   String source) {
		return new MetadataResponse(appleMetaData.getArtist(),
				appleMetaData.getTrackName(),
				// Apple artwork url
				appleMetaData.getArtworkUrl(),
				metadataIcy,
				// Apple track id
				appleMetaData.getTrackId(),
				// Itunes song preview url
				appleMetaData.getPreviewUrl(),
				radioSlug,
				// Date of request
				radioStreamResponseDate,
				// Apple API (from ICY)
				source);
	}

	private RxIcyMetadataObservable() {}

	public static class PlayerMetadataListener implements MetadataListener {

		private ObservableEmitter emitter;

		public PlayerMetadataListener(ObservableEmitter emitter) {
			this.emitter = emitter;
		}

		@Override
		public void onMetadataUpdate(String s) {
			// Updates that arrive after disposal are dropped instead of being pushed to a disposed
			// emitter.
			if (!emitter.isDisposed()) {
				emitter.onNext(s);
			}
		}
	}
}
