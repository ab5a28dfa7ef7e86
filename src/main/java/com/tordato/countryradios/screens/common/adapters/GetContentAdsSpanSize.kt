/*
 * Reads span sizes and the ad interval from integer resources, each behind a single-method
 * interface so callers can plug in another source. The defaults choose the grid or the list
 * resource according to the flag.
 */
package com.tordato.countryradios.screens.common.adapters

import android.content.res.Resources
import com.tordato.countryradios.R

/** How many grid columns an item (or an ad) spans, in grid or list mode. */
fun interface GetContentAdsSpanSize {
    /**
     * Resources are passed on every call, so the value follows the current configuration.
     */
    operator fun invoke(resources: Resources, isGrid: Boolean): Int

    companion object {
        val DefaultGetAdsSpan = GetContentAdsSpanSize { res, isGrid ->
            res.getInteger(if (isGrid) R.integer.v_best_span_ad_grid else R.integer.v_best_span_ad_list)
        }
        val DefaultGetContentSpan = GetContentAdsSpanSize { res, isGrid ->
            res.getInteger(if (isGrid) R.integer.v_best_span_item_grid else R.integer.v_best_span_item_list)
        }
    }
}

/** How many items stand between two native ads. */
fun interface GetAdapterAdInterval {
    operator fun invoke(resources: Resources): Int

    companion object {
        /**
         * Reads a single integer that does not depend on grid or list mode.
         */
        val Default = GetAdapterAdInterval { res -> res.getInteger(R.integer.v_best_span_ad_interval) }
    }
}
