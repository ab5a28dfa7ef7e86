package com.garlano.ituner.media.service2.dependencies.streams;

import com.garlano.ituner.media.service2.dependencies.streams.parser.ParseResult;
import com.garlano.ituner.media.service2.dependencies.streams.parser.PlaylistParser;
import com.garlano.mytuner.dataprovider.db.objects.StreamWrapper;
import com.garlano.mytuner.dataprovider.db.objects.URLWrapper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

/**
 * Walks wrappers in order, expanding each wrapper's URLs through the playlist parser and handing
 * out resolved streams one per call.
 */
public class MyTunerStreamSelector implements StreamSelector {

	private PlaylistParser parser;

	private final Object stateLock = new Object();

	private Queue<StreamWrapper> wrappers;
	private boolean sentFirstElement;
	private StreamWrapper currentWrapper;
	private Queue<String> nonParsedStreams;
	private Stack<String> parsedStreams;

	public MyTunerStreamSelector(PlaylistParser parser) {
		this.parser = parser;
	}

	/**
	 * Prepare the selector for a new session of stream resolution.
	 *
	 * @param streamWrappers list of wrapper URLs to pick streams from.
	 */
	@Override
	public synchronized void prepare(List<StreamWrapper> streamWrappers) {
		// Resets all walk state, so a new session starts from the first wrapper and calls
		// onBeginSelector again.
		synchronized (stateLock) {
			// The list is copied, so later changes to the caller's list do not affect this
			// session.
			this.wrappers = new LinkedList<StreamWrapper>(streamWrappers);
			sentFirstElement = false;
			this.currentWrapper = null;
			this.nonParsedStreams = null;
			this.parsedStreams = null;
		}
	}

	/**
	 * Loads the next stream for the prepared list of wrappers.
	 *
	 * @return result with the next stream, or an end result when no wrapper yields one
	 */
	@Override
	public StreamSelector.LoadResult loadNextStream(StreamSelector.OnSelectorEvent listener) {
		// Order of work: pending parsed streams first, then unexpanded URLs of the current
		// wrapper, then the next wrappers.
		synchronized (stateLock) {
			if (wrappers == null) {
				throw new RuntimeException("Stream selector was not initialized - call prepare() before loadNextStream()");
			}

			// Check if we have sent the first wrapper element
			// to call onBegin before anything else
			if (!sentFirstElement) {
				sentFirstElement = true;
				if (listener != null) listener.onBeginSelector();
			}

			// If there is no current selected stream
			if (parsedStreams == null || parsedStreams.empty()) {
				// If you can find non parsed streams from previous iteration
				if (nonParsedStreams != null) {
					// Check if they yield a result
					LoadResult result = processNonParsedStreams(listener);
					// If they did, return it
					if (result != null) { return result; }
				}

				// Otherwise try the remaining wrappers
				while (!wrappers.isEmpty()) {
					// Take the next wrapper
					currentWrapper = wrappers.poll();
					// Report begin reading wrapper
					if (listener != null) listener.onBeginReadingWrapper(currentWrapper);
					// Store all the urls you can get from the wrapper
					nonParsedStreams = new LinkedList<>(getAllUrlsFromWrapper(currentWrapper));
					// Reset parsed streams for this wrapper
					this.parsedStreams = new Stack<>();
					// We should be prepared for any elements to be direct or indirect streams
					LoadResult result = processNonParsedStreams(listener);
					// The wrapper's leftover parsed and non-parsed streams stay stored and are
					// drained on later calls before any new wrapper is taken.
					if (result != null) {
						return result;
					}
				}
				// If no wrappers could be processed, loadResult ends here
				return new LoadResult(1, null, null);
			}

			// If there was any parsed stream, just return it
			else {
				// parsedStreams is a stack, so direct streams from one playlist come out last
				// added first.
				return new LoadResult(0, parsedStreams.pop(), currentWrapper);
			}
		}
	}

	@Override
	public StreamWrapper getCurrentWrapper() {
		synchronized (stateLock) {
			return currentWrapper;
		}
	}

	/**
	 * Callers hold stateLock; parsedStreams must be non-null here.
	 */
	private LoadResult processNonParsedStreams(OnSelectorEvent listener) {
		LoadResult result = null;
		while (!nonParsedStreams.isEmpty()) {
			String nextStream = nonParsedStreams.poll();
			// Parse stream (resolves playlists if needed)
			ParseResult parseResult = parser.parsePlaylist(nextStream);

			switch (parseResult.getResultType()) {

				case 0:
					// If this streams are not parsed by the final player, but requires deeper level parsing
					nonParsedStreams.addAll(parseResult.getPlaylistStreams());
					// Add all parsed streams as well
					parsedStreams.addAll(parseResult.getDirectStreams());
					// If you can return some parsed data now (at least some direct streams)
					if (!parsedStreams.empty()) {
						result = new LoadResult(0, parsedStreams.pop(), currentWrapper);
					}
					break;

				// Result type 1 means the parser left the URL unchanged, and it is returned to be
				// played directly.
				case 1:
					// The parser skipped this stream: use it as it is
					result = new LoadResult(0,
							parseResult.getSkippedStream(),
							currentWrapper);
					break;

				// Any other result type: try the next stream
			}

			if (result != null) {
				return result;
			}
		}

		// If there are no more streams, notify
		// If we reach this point, we haven't
		// Returned data from the loop
		if (listener != null) listener.onEndReadingWrapper(currentWrapper);

		return null;
	}

	// Collects every unresolved URL of the wrapper
	private static List<String> getAllUrlsFromWrapper(StreamWrapper wrapper) {
		List<String> urls = new ArrayList<>();
		// Drains the wrapper's unresolved URLs, so it yields nothing if called a second time on
		// the same wrapper; null entries are dropped.
		while (wrapper.hasUnresolved()) {
			URLWrapper urlWrapper = wrapper.popNextUnresolvedOrNull();
			String url = urlWrapper != null ? urlWrapper.getSingleURL() : null;
			if (url != null) {
				urls.add(url);
			}
		}
		return urls;
	}
}
