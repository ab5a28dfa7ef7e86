package de.pellatec.truth

import android.content.Context
import android.location.Address
import android.location.Location
import kotlinx.coroutines.flow.Flow

interface LocationRepository {
    fun createLocationInfo(location: Location, priority: Priority, state: NetworkState, id: String): LocationEvent
    fun getSettings(): NetworkState
    fun observeInfo(): Flow<LocationEvent>
    fun observeState(): Flow<Priority>
    suspend fun loadSettings(context: Context)
    fun geocode(location: Location): Address?
    suspend fun fetchConfig(context: Context)
    suspend fun submitInfo(mode: RequestMode): ResultState?
    fun getProviderState(): Priority
    fun observeLocations(): Flow<Location>
}
