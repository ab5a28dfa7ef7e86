/*
 * Hosts the full-screen player as its own activity: it picks the screen orientation from the
 * device type, plays custom enter and exit animations, and closes when the sliding player panel
 * asks it to. Key events go to the cast volume helper first. Ad handling follows the activity
 * lifecycle through an observer that is registered while the activity is being created.
 */
package com.tordato.countryradios.screens.player

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.garlano.coreprovider.cast.GoogleCastVolumeHelper
import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.AdManager
import radio.online.portugal.R

open class PlayerActivity : AppCompatActivity(), SlidingPlayerFragment.SlidingPanelActionListener {

    companion object {
        /**
         * Only builds the Intent, so the caller still has to start the activity with it.
         */
        fun start(context: Context) = Intent(context, PlayerActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v_best_activity_player)
        // Tablets and TV devices may rotate freely, while every other device is locked to
        // portrait.
        requestedOrientation =
            if (MyApplication.getInstance().isTablet() || MyApplication.getInstance().isAndroidTV()) {
                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        overridePendingTransition(R.anim.activity_in, 0)

        initAdManager()
    }

    /**
     * The sliding panel's close action finishes the whole activity.
     */
    override fun closePanel() {
        finish()
    }

    override fun finish() {
        super.finish()
        // This runs after super.finish() so that every finish, closePanel included, plays the exit
        // animation.
        overridePendingTransition(0, R.anim.activity_out)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // When the cast helper consumes the key event, the event never reaches the normal
        // dispatch.
        if (GoogleCastVolumeHelper.processVolumeEvents(event)) return true
        return super.dispatchKeyEvent(event)
    }

    fun initAdManager() {
        // The observer is added from onCreate, so the lifecycle still delivers its create event,
        // and the later AdManager calls follow start, stop and destroy in that order.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                AdManager.onCreate(this@PlayerActivity)
            }

            override fun onStart(owner: LifecycleOwner) {
                AdManager.onStart(this@PlayerActivity, null)
            }

            override fun onStop(owner: LifecycleOwner) {
                AdManager.onStop()
            }

            override fun onDestroy(owner: LifecycleOwner) {
                AdManager.onDestroy()
            }
        })
    }
}
