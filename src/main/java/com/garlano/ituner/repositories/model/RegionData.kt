package com.garlano.ituner.repositories.model

/** A region (radio list) of the country with the number of its stations. */
data class RegionData(
    val id: Long,
    val name: String,
    val stationsCount: Long,
)
