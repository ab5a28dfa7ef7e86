/*
 * One home tab; type is matched against the TYPE constants in HomeTabsRepository.
 */
package com.garlano.ituner.repositories.hometabs

data class HomeTabInfo(
    val name: String,
    val type: String,
    val items: List<HomeTabPlayableInfo>,
)
