package com.tordato.countryradios.base.viewmodel

sealed class AppAsyncRequest {
    object Loading : AppAsyncRequest()
    /**
     * The data is untyped, so consumers must cast it to the type they expect.
     */
    data class Success(val data: Any) : AppAsyncRequest()
    data class Failed(val throwable: Throwable) : AppAsyncRequest()
}
