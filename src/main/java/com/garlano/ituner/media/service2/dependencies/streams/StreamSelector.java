/*
 * Stream selection: prepare receives a playable's stream wrappers, and each loadNextStream call
 * returns the next stream to try or signals that none is left. The listener reports progress
 * through each wrapper for the statistics. getCurrentWrapper gives the wrapper the latest stream
 * came from.
 */
package com.garlano.ituner.media.service2.dependencies.streams;

import com.garlano.mytuner.dataprovider.db.objects.StreamWrapper;

import java.util.List;

/**
 * Hands out the streams of a playable one at a time, in the order they should be tried.
 */
public interface StreamSelector {

    /** Progress of the selection, for the play statistics. */
    interface OnSelectorEvent {
        void onBeginSelector();

        void onBeginReadingWrapper(StreamWrapper wrapper);

        /** Every stream of the wrapper failed to resolve. */
        void onEndReadingWrapper(StreamWrapper wrapper);
    }

    /**
     * Result type 0: selectedStream holds the next stream to play (from wrapper). Result type 1:
     * no stream is left.
     */
    class LoadResult {
        /**
         * Only the values 0 and 1 are described, as stated on the class.
         */
        private final int resultType;
        /**
         * Meaningful only when the result type is 0.
         */
        private final String selectedStream;
        private final StreamWrapper wrapper;

        public LoadResult(int resultType, String selectedStream, StreamWrapper wrapper) {
            this.resultType = resultType;
            this.selectedStream = selectedStream;
            this.wrapper = wrapper;
        }

        public int getResultType() {
            return resultType;
        }

        public String getSelectedStream() {
            return selectedStream;
        }

        public StreamWrapper getWrapper() {
            return wrapper;
        }
    }

    void prepare(List<StreamWrapper> streamWrappers);

    LoadResult loadNextStream(OnSelectorEvent listener);

    StreamWrapper getCurrentWrapper();
}
