/*
 * Remote suggestion setup: a delay in seconds and, for each position, a list of item kinds, with
 * custom playables chosen by id.
 */
package com.garlano.ituner.usecases.playables.suggestions

data class SuggestionsRemoteData(
    val scheduleDelaySeconds: Int,
    val positions: List<List<ItemType>>,
) {
    sealed interface ItemType {
        object Recent : ItemType
        object Favorite : ItemType
        object Recommended : ItemType
        object Tops : ItemType
        data class CustomPlayable(val id: Long) : ItemType
    }
}
