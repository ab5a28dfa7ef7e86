/*
 * The interface is sealed, so the builder's when over content types must cover each subtype.
 */
package com.tordato.countryradios.notifications.recentcontent

sealed interface RecentContentType {
    data class Radio(val radioId: Long) : RecentContentType
}
