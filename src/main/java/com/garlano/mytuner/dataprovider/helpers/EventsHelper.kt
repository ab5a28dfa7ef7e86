/*
 * Wraps the app's local broadcast bus, where the constants are the action strings that name each
 * event. sendEvent builds an Intent for an action, adds any extras, and hands it to SendEventTask
 * on a newly started thread. registerReceiver and unregisterReceiver attach or detach a receiver
 * for a set of those actions. Both go through the LocalBroadcastManager of the application
 * context, so a receiver is removed from the same manager it was added to.
 */
package com.garlano.mytuner.dataprovider.helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlin.concurrent.thread

import timber.log.Timber

object EventsHelper {
    private val TAG: String = EventsHelper::class.java.simpleName

    // MAIN PLAYER EVENTS
    // -----------------------------------------
    const val EVENT_PLAYABLE_START_SUCCESS = "com.garlano.mytuner.events.PLAYABLE_START_SUCCESS"

    // INIT EVENTS
    // -----------------------------------------
    const val EVENT_HOME_TABS_LOADED = "com.garlano.mytuner.events.HOME_TABS_LOADED"
    const val EVENT_FINISH_UPDATE_DB = "com.garlano.mytuner.events.FINISH_UPDATE_DB"
    const val EVENT_USER_SELECTED_UPDATE = "com.garlano.mytuner.events.USER_SELECTED_UPDATE"

    // PLAYER EVENTS
    // -----------------------------------------
    const val EVENT_ALARM_PERMISSIONS_SUCCESS = "com.garlano.ui.events.ALARM_PERMISSIONS_SUCCESS"

    // LOCATION EVENTS
    // -----------------------------------------
    const val EVENT_LOCATION_UPDATED = "com.garlano.mytuner.location.LOCATION_UPDATED"

    // SETTINGS EVENTS
    // -----------------------------------------
    const val EVENT_PREF_DEFAULT_COUNTRY_CHANGED = "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED"
    const val EVENT_PREF_EQUALIZER_PRESET_CHANGED = "com.garlano.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED"
    const val EVENT_LIST_PRESENTATION_TYPE_CHANGED = "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED"

    @JvmStatic
    @JvmOverloads
    fun sendEvent(context: Context, action: String, extras: Bundle? = null) {
        val intent = Intent(action)
        extras?.run { intent.putExtras(this) }

        try {
            // Each call starts its own thread, so two events sent back to back have no guaranteed
            // delivery order. The catch only covers failures in starting the thread; anything
            // thrown inside the thread body does not reach it.
            thread {
                val sendEventTask = SendEventTask(context, intent)
                sendEventTask.run()
            }
        } catch (e: Throwable) {
            Timber.tag(TAG).e(e, "Unexpected error while sending event")
        }
    }

    @JvmStatic
    fun registerReceiver(context: Context, receiver: BroadcastReceiver, vararg events: String) {
        // With no actions the receiver is not registered at all, so a later unregisterReceiver
        // call has nothing to remove.
        if (events.isEmpty()) {
            return
        }
        val filter = IntentFilter()
        for (event in events) {
            filter.addAction(event)
        }
        // Going through the application context means the manager does not hold on to an Activity
        // or Service context passed in by the caller.
        LocalBroadcastManager.getInstance(context.applicationContext)
                .registerReceiver(receiver, filter)
    }

    @JvmStatic
    fun unregisterReceiver(context: Context, receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context.applicationContext)
                .unregisterReceiver(receiver)
    }
}
