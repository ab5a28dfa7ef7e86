/*
 * Runs a two-step rating prompt. The first fragment asks whether the user enjoys the app, and a
 * yes shows the second fragment, which asks whether to rate it and opens the store page. Both
 * fragments report back through the Listener callbacks, and every answer other than a yes to the
 * first step finishes the activity. raterUsed is recorded only when the user says no to enjoying
 * the app or when the store page is actually opened.
 */
package com.tordato.countryradios.screens.rater

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.garlano.ituner.MyApplication
import com.garlano.ituner.application.AppSettingsManager
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.ActivityRaterBinding

class RaterActivity : AppCompatActivity(), RaterEnjoyFragment.Listener, RaterRateFragment.Listener {
    companion object {
        fun startIntent(context: Context): Intent {
            return Intent(context, RaterActivity::class.java)
        }
    }

    private lateinit var binding: ActivityRaterBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRaterBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun onStart() {
        super.onStart()
        // This runs in onStart rather than onCreate, so each start, for example returning from the
        // background, shows the first step again.
        showEnjoyFragment()
    }

    fun showEnjoyFragment() {
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            .replace(binding.container.id, RaterEnjoyFragment())
            .commit()
    }

    fun showRateFragment() {
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            .replace(binding.container.id, RaterRateFragment())
            .commit()
    }

    override fun onEnjoyResult(enjoyed: Boolean) {
        if (enjoyed) {
            showRateFragment()
        } else {
            // finish only schedules the close, so the tracking call after it still runs.
            finish()
            MyApplication.instance.appUsageTrackerModule.raterUsed()
        }
    }

    override fun onRateResult(wantsToRate: Boolean) {
        if (wantsToRate) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(AppSettingsManager.appStoreUrl))
            // resolveActivity gives null when no app can handle the store URL. In that case
            // nothing is launched and nothing is recorded, but the activity still finishes.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
                MyApplication.instance.appUsageTrackerModule.raterUsed()
            }
        }

        finish()
    }
}
