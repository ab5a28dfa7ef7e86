/*
 * Two singleton events that carry no payload; receivers tell them apart with a when on the sealed
 * type.
 */
package com.tordato.countryradios.screens.common

/** Broadcast events the lists react to: favourites/recents changed, or list/grid changed. */
sealed class UiGenericEvent {
    object UserSelectableChanged : UiGenericEvent()
    object ListPresentationTypeChanged : UiGenericEvent()
}
