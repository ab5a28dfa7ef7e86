/*
 * Builds the navigation actions that leave the search screen. Each data class pairs an action id
 * with a Bundle of its arguments, stored under the key names the destination reads. The companion
 * factories return these classes typed as NavDirections.
 */
package com.tordato.countryradios.screens.search

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.tordato.countryradios.R

import java.io.Serializable

/**
 * The private constructor means this class is never instantiated; only its nested classes and
 * companion are used.
 */
abstract class SearchFragmentDirections private constructor() {
  data class ActionSearchFragmentToPodcastDetailFragment(
    public val argPodcast: Podcast
  ) : NavDirections {
    public override val actionId: Int = R.id.action_searchFragment_to_podcastDetailFragment

    @Suppress("CAST_NEVER_SUCCEEDS")
    public override val arguments: Bundle
      get() {
        // A new Bundle is built on every read of arguments.
        val result = Bundle()
        // Podcast is checked at runtime: Parcelable is used first, then Serializable, and if it
        // implements neither, reading arguments throws.
        if (Parcelable::class.java.isAssignableFrom(Podcast::class.java)) {
          result.putParcelable("argPodcast", this.argPodcast as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Podcast::class.java)) {
          result.putSerializable("argPodcast", this.argPodcast as Serializable)
        } else {
          throw UnsupportedOperationException(Podcast::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  data class ActionToSearchResultsFullFragment(
    public val contentType: Int
  ) : NavDirections {
    public override val actionId: Int = R.id.action_to_searchResultsFullFragment

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        // The int is stored under the key "contentType".
        result.putInt("contentType", this.contentType)
        return result
      }
  }

  public companion object {
    /**
     * Equal arguments produce equal directions, because these are data classes.
     */
    public fun actionToSearchResultsFullFragment(contentType: Int): NavDirections =
        ActionToSearchResultsFullFragment(contentType)

    public fun actionSearchFragmentToPodcastDetailFragment(argPodcast: Podcast): NavDirections =
        ActionSearchFragmentToPodcastDetailFragment(argPodcast)
  }
}
