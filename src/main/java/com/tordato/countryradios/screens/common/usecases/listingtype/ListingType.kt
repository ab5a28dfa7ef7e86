package com.tordato.countryradios.screens.common.usecases.listingtype

/** How station lists are shown: rows or a grid of icons. */
enum class ListingType { LIST, GRID }
