/*
 * Creates the navigation actions for the main navigation graph. The search and reorder-favorites
 * actions carry no arguments and only wrap their action IDs in ActionOnlyNavDirections. The
 * podcast detail action carries a Podcast, which is packed into a Bundle under the key argPodcast
 * each time arguments is read.
 */
package com.tordato.countryradios

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import java.io.Serializable

public abstract class CrNavGraphMainDirections private constructor() {
  public data class ActionToPodcastDetailFragment(
    public val argPodcast: Podcast
  ) : NavDirections {
    public override val actionId: Int = R.id.action_to_podcastDetailFragment

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        // Parcelable is checked before Serializable, so a Podcast class implementing both goes in
        // as Parcelable; the test uses the declared class, so every instance takes the same
        // branch.
        if (Parcelable::class.java.isAssignableFrom(Podcast::class.java)) {
          result.putParcelable("argPodcast", this.argPodcast as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Podcast::class.java)) {
          result.putSerializable("argPodcast", this.argPodcast as Serializable)
        } else {
          // This throws when arguments is read, not when the action is built.
          throw UnsupportedOperationException(Podcast::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  public companion object {
    public fun actionToSearchFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_to_searchFragment)

    public fun actionToPodcastDetailFragment(argPodcast: Podcast): NavDirections =
        ActionToPodcastDetailFragment(argPodcast)

    public fun actionGlobalToReorderFavorites(): NavDirections =
        ActionOnlyNavDirections(R.id.action_global_to_reorder_favorites)
  }
}
