/*
 * Builds the navigation action from the search results screen to the podcast detail screen,
 * packing the chosen Podcast into the argument Bundle under the key argPodcast.
 */
package com.tordato.countryradios.fragments

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.tordato.countryradios.R

import java.io.Serializable

@Suppress("unused")
public class SearchResultsFullFragmentDirections private constructor() {
  private data class ActionSearchResultsFullFragmentToPodcastDetailFragment(
    val argPodcast: Podcast
  ) : NavDirections {
    public override val actionId: Int =
        R.id.action_searchResultsFullFragment_to_podcastDetailFragment

    public override val arguments: Bundle
      @Suppress("CAST_NEVER_SUCCEEDS")
      get() {
        val result = Bundle()
        // The runtime type check decides how the Podcast is stored: as Parcelable first, else as
        // Serializable; if it is neither, reading arguments throws UnsupportedOperationException.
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

  public companion object {
    /**
     * The outer constructor is private, so callers obtain this action only through this factory,
     * typed as NavDirections.
     */
    public fun actionSearchResultsFullFragmentToPodcastDetailFragment(argPodcast: Podcast):
        NavDirections = ActionSearchResultsFullFragmentToPodcastDetailFragment(argPodcast)
  }
}
