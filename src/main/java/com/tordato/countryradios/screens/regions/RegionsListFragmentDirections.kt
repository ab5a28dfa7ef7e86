/*
 * Builds the navigation action from the region list to region detail. A private data class carries
 * the region id and name, and callers get it only through the companion factory, typed as
 * NavDirections.
 */
package com.tordato.countryradios.screens.regions

import android.os.Bundle
import androidx.navigation.NavDirections
import com.tordato.countryradios.R

class RegionsListFragmentDirections private constructor() {
  private data class ActionToRegionDetailFragment(
    val argRegionId: Long,
    val argRegionName: String
  ) : NavDirections {
    public override val actionId: Int = R.id.action_to_regionDetailFragment

    /**
     * A new Bundle is built on each read, with argRegionId stored as a Long and argRegionName as a
     * String.
     */
    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putLong("argRegionId", this.argRegionId)
        result.putString("argRegionName", this.argRegionName)
        return result
      }
  }

  companion object {
    public
        fun actionToRegionDetailFragment(argRegionId: Long, argRegionName: String): NavDirections = ActionToRegionDetailFragment(argRegionId,
        argRegionName)
  }
}
