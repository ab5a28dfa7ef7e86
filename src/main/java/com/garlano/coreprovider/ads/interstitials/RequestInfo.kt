/*
 * Holds the load state of one ad network's interstitial: the network object, its state, attempt
 * count, timestamps and the priority recorded at load time. The wrapper drives it through
 * setLoading, then setSuccess or setError. destroy returns it to NOT_LOADED with counters cleared.
 */
package com.garlano.coreprovider.ads.interstitials

internal class RequestInfo(

                val networkNickname: String

) {

        // Getters
        var interstitial: InterstitialBase? = null
                private set
        /**
         * Counts setLoading calls since the last success or destroy; setError leaves it unchanged,
         * so retries keep counting.
         */
        var loadAttempts: Int = 0
                private set
        /**
         * destroy doesn't clear this; the wrapper measures its 5-minute throttle from it.
         */
        var loadingTimestamp: Long = 0
                private set
        var priority: Int = 0
                private set
        var state: RequestState = RequestState.NOT_LOADED
                private set
        var successTimestamp: Long? = null
                private set

        val isNotLoaded: Boolean
                get() = state == RequestState.NOT_LOADED

        /**
         * The state and a non-null network object are both required, so an entry without a network
         * object is never ready.
         */
        val isReady: Boolean
                get() = interstitial != null && state == RequestState.LOADED

        val isLoading: Boolean
                get() = interstitial != null && state == RequestState.LOADING

        /**
         * The entry itself serves as the Handler token, so its queued retries can be removed
         * without touching other entries.
         */
        val handlerToken: Any
                get() = this

        fun setLoading(interstitial: InterstitialBase, priority: Int) {
                state = RequestState.LOADING
                loadAttempts++
                this.priority = priority
                this.interstitial = interstitial
                loadingTimestamp = System.currentTimeMillis()
                successTimestamp = null
        }

        fun setSuccess(timestamp: Long) {
                state = RequestState.LOADED
                successTimestamp = timestamp
                loadAttempts = 0
        }

        fun setError() {
                state = RequestState.LOAD_ERROR
                successTimestamp = null
        }

        fun destroy() {
                interstitial?.destroy()
                interstitial = null
                loadAttempts = 0
                state = RequestState.NOT_LOADED
                priority = 0
                successTimestamp = null
        }

        override fun toString(): String {
                return "RequestInfo" +
                        "(" +
                        "interstitial=$interstitial, " +
                        "priority=$priority, " +
                        "state=$state, " +
                        "loadAttempts=$loadAttempts, " +
                        "loading=$loadingTimestamp, " +
                        "success=$successTimestamp" +
                        ")"
        }
        
}
