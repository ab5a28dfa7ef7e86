package com.tordato.countryradios.screens.main

import androidx.lifecycle.Lifecycle

import com.tordato.countryradios.common.AppRaterUtils
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupLocation

/**
 * Shows a rater dialog and if it doesn't end up being shown, shows location popup
 */
suspend fun MainActivity.showRaterThenLocationPopup() {
    // Skipped unless resumed, so no dialog is shown over a paused or stopped activity.
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
    // The location popup appears only when the rater was not shown, never both at once.
    if (!AppRaterUtils.showRater(this)) {
        checkShowLocationPopup(NearMePopupLocation.AFTER_PLAY)
    }
}
