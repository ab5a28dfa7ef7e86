package de.pellatec.truth

import kotlinx.coroutines.flow.Flow

internal interface LocationSource {
    val priorityChanges: Flow<Priority>
    val priority: Priority
    val state: NetworkState
}
