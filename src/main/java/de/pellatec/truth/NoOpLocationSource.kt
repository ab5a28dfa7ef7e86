/*
 * A location repository that supplies nothing. Every flow completes at once without items, and
 * lookups and submissions return null. Loading does nothing, and the state always reads as offline
 * with high priority.
 */
package de.pellatec.truth

import android.content.Context
import android.location.Location
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class NoOpLocationSource : LocationRepository {

    override fun createLocationInfo(location: Location, priority: Priority, state: NetworkState, id: String): LocationEvent {
        // Only id is taken from the arguments, so the coordinates are Double.MAX_VALUE rather than
        // a real position.
        return LocationEvent(Double.MAX_VALUE, Double.MAX_VALUE, Priority.High.priority, NetworkState.Offline.value, id)
    }

    override fun getSettings() = NetworkState.Offline

    override fun observeInfo(): Flow<LocationEvent> = emptyFlow()

    override fun observeState(): Flow<Priority> = emptyFlow()

    override suspend fun loadSettings(context: Context) {
        // No settings to update in this implementation.
    }

    override fun geocode(location: Location) = null

    override suspend fun fetchConfig(context: Context) {}
    override suspend fun submitInfo(mode: RequestMode) = null
    override fun getProviderState() = Priority.High
    override fun observeLocations(): Flow<Location> = emptyFlow()
}
