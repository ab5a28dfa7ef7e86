package com.garlano.coreprovider.ads.interstitials

internal enum class RequestState {

        /** First creation, after `destroy()` or after failed `show()` */
        NOT_LOADED,

        LOADING,

        LOADED,

        /**
         * Set when a load fails; a retry may switch it back to `LOADING`.
         */
        LOAD_ERROR
        
}
