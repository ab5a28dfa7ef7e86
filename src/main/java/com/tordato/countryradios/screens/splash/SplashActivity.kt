/*
 * Entry screen that waits for two conditions, the activity being resumed and the presenter
 * reporting its start-up work finished, before it forwards the launch intent's data and extras to
 * MainActivity and finishes itself. openMainActivity is the single gate, called from both onResume
 * and startFinished, so whichever event arrives second performs the navigation. On a passing
 * attempt an app-open ad may be shown instead, and navigation then waits for a later call. Ad
 * lifecycle calls are wired through a lifecycle observer only when no ad consent is pending, and a
 * performance trace is stopped only on the path that navigates.
 */
package com.tordato.countryradios.screens.splash

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.garlano.fullstory.FSWrapper
import com.garlano.fullstory.page.FSWrapperPage
import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.AdManager
import com.garlano.ituner.utils.NotificationChannelsHelper
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.databinding.ActivitySplashCrBinding
import com.tordato.countryradios.notifications.recentcontent.RecentContentNotificationBuilder
import com.tordato.countryradios.screens.main.MainActivity
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

import java.util.concurrent.atomic.AtomicReference

import timber.log.Timber

class SplashActivity : AppCompatActivity(), SplashPresenter.SplashView {
    private lateinit var binding: ActivitySplashCrBinding
    /**
     * Set true in onResume and false in onPause, so navigation never starts while the screen is
     * not in the foreground.
     */
    private var mShouldOpenMainActivity: Boolean = false
    /**
     * Set by startFinished; together with the resume flag it forms the two-part check in
     * canOpenMainActivity.
     */
    private var mInitTaskFinished: Boolean = false
    /**
     * Becomes true only once an ad has actually been shown, so later calls to openMainActivity
     * skip the ad and navigate.
     */
    private var appOpenDisplayed = false
    private var ignoreAppOpen = false
    private var presenter: SplashPresenter? = null
    /**
     * getAndSet(null) in openMainActivity stops the trace at most once, while setting null
     * elsewhere discards it without stopping.
     */
    private val screenTrace = AtomicReference<Trace?>(null)

    private var fsPage: FSWrapperPage? = null

    // MARK: Activity lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView

        super.onCreate(savedInstanceState)

        binding = ActivitySplashCrBinding.inflate(layoutInflater)
        setContentView(binding.root)

        fsPage = FSWrapper.page("Splash")

        processRecentContentLogic()

        // A non-null state means the activity is being recreated, so the app-open ad is not
        // preloaded again.
        ignoreAppOpen = savedInstanceState != null
        presenter = SplashPresenter(this, MyApplication.getInstance(), CountryRadiosApplication.instance.uiRemoteConfig)

        try {
            val t = FirebasePerformance.startTrace("SPLASH_DURATION_NO_ADS")
            screenTrace.set(t)
        } catch (e: Throwable) {
            // ignored
        }

        NotificationChannelsHelper.initializeNotificationChannels(this)
        initAds()

        // show splash icon and app name in FS recordings
        FSWrapper.unmask(binding.splashIcon)
        FSWrapper.unmask(binding.splashAppName)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter = null
    }

    private fun initAds() {
        // When consent is pending no observer is added, so neither the AdManager lifecycle calls
        // nor the app-open preload happen for this screen.
        if (MyApplication.getInstance().adsConsent.needsUserConsent()) {
            // disable ads init up until ad consent is accepted
            return
        }

        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                AdManager.onCreate(this@SplashActivity)
                if (!ignoreAppOpen) {
                    loadAppOpenAd()
                }
            }

            override fun onStart(owner: LifecycleOwner) {
                AdManager.onStart(this@SplashActivity, null)
            }

            override fun onStop(owner: LifecycleOwner) {
                AdManager.onStop()
            }

            override fun onDestroy(owner: LifecycleOwner) {
                AdManager.onDestroy()
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // presenter is assigned in onCreate and cleared only in onDestroy, so it is non-null here
        // and in onStop.
        presenter!!.startApp()
    }

    override fun onResume() {
        super.onResume()
        mShouldOpenMainActivity = true
        fsPage?.started()
        openMainActivity()
    }

    override fun onPause() {
        super.onPause()
        mShouldOpenMainActivity = false
        fsPage?.ended()
    }

    override fun onStop() {
        super.onStop()
        presenter!!.cancelRequests()
        // The trace is started only in onCreate, so once the screen stops, the measurement is
        // dropped rather than reported after a restart.
        screenTrace.set(null)
    }

    fun canOpenMainActivity(): Boolean {
        if (!mShouldOpenMainActivity) {
            Timber.d("mShouldOpenMainActivity is false")
            return false
        }
        if (!mInitTaskFinished) {
            Timber.d("task did not finish yet")
            return false
        }
        return true
    }

    fun openMainActivity() {
        if (!canOpenMainActivity()) {
            return
        }
        // When an ad shows, the trace is discarded unstopped and navigation waits for a later call
        // such as the next onResume; if no ad shows, navigation goes ahead at once.
        if (!appOpenDisplayed && showAppOpen()) {
            screenTrace.set(null)
            appOpenDisplayed = true
            return
        }

        // Forwarding data and extras lets MainActivity receive the deep link and notification
        // extras that started this screen.
        val deeplinkData = intent?.data
        val extras = intent?.extras

        val mainIntent = Intent(this@SplashActivity, MainActivity::class.java)
        if (deeplinkData != null) {
            mainIntent.data = deeplinkData
        }
        if (extras != null) {
            mainIntent.putExtras(extras)
        }
        try {
            screenTrace.getAndSet(null)?.stop()
        } catch (e: Throwable) {
        }

        this@SplashActivity.startActivity(mainIntent)
        finish()
    }

    fun processRecentContentLogic() {
        // A missing extra reads as 0, so 0 means no suggestion item was clicked; a nonzero
        // position returns early and skips the listen check below.
        val position = intent?.getIntExtra("com.tordato.recentcontent.EXTRA_ITEM_POSITION", 0) ?: 0
        if (position != 0) {
            RecentContentNotificationBuilder.cancelNotification(this)

            MyApplication.getInstance().analyticsManager.clickedSuggestionsNotificationPlayable(position)
            return
        }

        val shouldPlayLastPlayed = intent != null && intent.getBooleanExtra("com.tordato.recentcontent.EXTRA_CLICK_LISTEN", false)
        if (shouldPlayLastPlayed) {
            MyApplication.getInstance().analyticsManager.clickedSuggestionsNotificationListen()
        }
    }

    // MARK: SplashPresenter.SplashView delegate

    override fun startFinished() {
        // Reached through the SplashView interface; navigation proceeds here only if the screen is
        // already resumed.
        mInitTaskFinished = true

        openMainActivity()
    }

    fun loadAppOpenAd() {
        if (!AdManager.isAppOpenEnabled()) {
            return
        }

        val sessionsCount = MyApplication.getInstance().appUsageTrackerModule.sessionsCount
        val params = AdManager.getAppOpenParameters() ?: return

        // Preloads once either threshold is reached. Example: splash threshold 3, resume threshold
        // 5 and 2 sessions returns here; 4 sessions passes because the splash threshold is met.
        if (sessionsCount < params.showOnSplashAfterSession && sessionsCount < params.showOnResumeAfterSession) {
            return
        }

        AdManager.preloadAppOpen()
    }

    fun showAppOpen(): Boolean {
        val sessionsCount = MyApplication.getInstance().appUsageTrackerModule.sessionsCount
        val params = AdManager.getAppOpenParameters()

        // Only the splash threshold applies here; a true result tells openMainActivity to hold
        // back navigation.
        if (params != null && sessionsCount >= params.showOnSplashAfterSession) {
            return AdManager.showAppOpen(this@SplashActivity, cameFromBackground = false)
        }

        return false
    }

    companion object {
        fun launchIntent(context: Context): Intent {
            return Intent(context, SplashActivity::class.java)
        }

        /**
         * position should be nonzero, because processRecentContentLogic treats 0 as no click.
         */
        fun launchIntentFromSuggestionsPlayable(context: Context, deeplinkUri: Uri, position: Int): Intent {
            return Intent(context, SplashActivity::class.java).apply {
                putExtra("com.tordato.recentcontent.EXTRA_ITEM_POSITION", position)
                data = deeplinkUri
            }
        }

        fun launchIntentFromSuggestionsListen(context: Context): Intent {
            return Intent(context, SplashActivity::class.java).apply {
                putExtra("com.tordato.recentcontent.EXTRA_CLICK_LISTEN", true)
            }
        }
    }
}
