/*
 * Models a background request's three states: loading, success carrying data, or failure carrying
 * its throwable.
 */
package com.tordato.countryradios.base.viewmodel

sealed class AppAsyncRequest<out T> {
    object Loading : AppAsyncRequest<Nothing>()
    data class Success<out T>(val data: T) : AppAsyncRequest<T>()
    data class Failed(val throwable: Throwable) : AppAsyncRequest<Nothing>()
}
