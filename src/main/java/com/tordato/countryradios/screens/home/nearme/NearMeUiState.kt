/*
 * Lists the states of the near-me screen. Only the error and success states carry whether location
 * permission is held, along with their error or data.
 */
package com.tordato.countryradios.screens.home.nearme

sealed interface NearMeUiState {
    object Loading : NearMeUiState
    object FailedLocation : NearMeUiState
    object RequestPermissionFirstTime : NearMeUiState
    data class FailedUnknown(
        val hasPermission: Boolean,
        val throwable: Throwable
    ) : NearMeUiState

    data class Success(
        val hasPermission: Boolean,
        val data: List<Any?>
    ) : NearMeUiState
}
