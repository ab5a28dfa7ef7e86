package de.pellatec.truth

sealed class ResultState {
    data class SuccessState(val data: String?) : ResultState()
    data class ErrorState2(val error: Throwable) : ResultState()
}
