/*
 * Shared helpers for the ad-wrapper tests. They record paid events, clear the shared AdStandIn
 * state between tests and run the main looper's pending work. They also play the full-screen ad
 * lifecycle: the activity the wrapper started is opened as the system would open it, then closed
 * by finishing and destroying it. The open and close helpers idle the looper afterwards, so
 * callbacks posted during those steps have run before a test asserts.
 */
package com.garlano.coreprovider.ads

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.garlano.coreprovider.ads.domain.PaidAdType
import com.garlano.coreprovider.ads.domain.PaidAdValue
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdStandIn
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Paid events the code reports. */
class RecordingPaidListener : AdsPaidEventListener {
    /**
     * Kept in arrival order, so tests can compare the ad types seen as a list.
     */
    val events = mutableListOf<Pair<PaidAdType, PaidAdValue>>()
    override fun onPaidEvent(adType: PaidAdType, adValue: PaidAdValue) {
        // Appends a pair, so duplicate events for the same ad type are kept rather than merged.
        events += adType to adValue
    }
}

/**
 * Runs every task already due on the paused main looper, which is where ad loads complete and
 * callbacks are delivered.
 */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * AdStandIn keeps its no-fill units and recorded requests in shared state that would leak across
 * tests without this.
 */
fun resetAdServer() {
    AdStandIn.noFillAdUnits.clear()
    AdStandIn.requests.clear()
}

/** Opens the full-screen ad the activity started, as the system would. */
fun openStartedAd(activity: Activity): ActivityController<AdActivity> {
    // nextStartedActivity takes the intent off the queue, so each started ad can be opened only
    // once.
    val intent: Intent = shadowOf(activity).nextStartedActivity
    assertEquals(AdActivity::class.java.name, intent.component?.className)
    // The idle runs the show callbacks posted while the activity came up, before the caller
    // asserts.
    return Robolectric.buildActivity(AdActivity::class.java, intent).setup().also { idleMain() }
}

/** The user closes the full-screen ad. */
fun closeAd(controller: ActivityController<AdActivity>) {
    // finish comes before the lifecycle teardown so the ad's dismissal path runs as when the user
    // closes it; the idle then delivers the dismissal callbacks.
    controller.get().finish()
    controller.pause().stop().destroy()
    idleMain()
}
