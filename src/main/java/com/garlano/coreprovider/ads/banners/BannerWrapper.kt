/*
 * Runs a banner ad waterfall. It tries each network in the factory's current order, one at a time,
 * and shows the first banner that loads in the given container. onStart must come before any
 * loading, because load returns early while the activity or container is null or isRunning is
 * false; onStop and onDestroy cancel the timers and drop the banner. Loaded banners report back
 * through onLoadError and onLoadSuccess, which move networksIndex forward or show the view. Two
 * handlers drive retries: a periodic reset every restartTimeMillis, and a 20 s restart after a
 * round in which every network failed. After MAX_LOAD_ATTEMPTS such rounds, no more retries are
 * scheduled.
 */
package com.garlano.coreprovider.ads.banners

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.garlano.coreprovider.ads.banners.factory.BannerFactory
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.garlano.coreprovider.consent.AdsConsent
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Implements BannerListener so that each banner passed this in loadNextBanner reports its outcome
 * back to the same waterfall state.
 */
class BannerWrapper(
    private val waterfallName: String,
    bannerFactory: BannerFactory,
    bannerDynamicParameters: BannerDynamicParameters,
    adConsent: AdsConsent,
    adsPaidEventListener: AdsPaidEventListener,
) : BannerListener {

    private val factory = bannerFactory
    private val dynamicParameters = bannerDynamicParameters
    private val adsConsent = adConsent
    private val paidEventListener = adsPaidEventListener

    /**
     * Counts complete waterfall rounds in which every network failed; it is cleared on a
     * successful load or once the 5-minute wait has passed.
     */
    private var loadAttempts: Int = 0
    /**
     * Set each time a network load starts, and used as the start of the 5-minute cooldown.
     */
    private var loadingTimestamp: Long = 0

    /**
     * Position in networksLoadingOrder of the network being tried now.
     */
    private var networksIndex = 0
    private var banner: BannerBase? = null
    private var activity: Activity? = null
    private var bannerContainer: ViewGroup? = null
    private var isRunning: Boolean = false

    private var networksLoadingOrder: MutableList<String> = mutableListOf()
    /**
     * Bound to the looper of the constructing thread; checkNotNull throws IllegalStateException if
     * that thread has none, so the wrapper must be built on a looper thread.
     */
    private val resetWaterfallHandler = Handler(checkNotNull(Looper.myLooper()))
    /**
     * Carries only the delayed 20 s restart after a fully failed round.
     */
    private val loadBannerHandler = Handler(Looper.getMainLooper())

    @Synchronized
    fun onCreate() {
        isRunning = false
    }

    @Synchronized
    fun onStart(activity: Activity, container: ViewGroup) {
        this.activity = activity
        this.bannerContainer = container
        this.isRunning = true
        // Each start begins the waterfall from the first network.
        this.networksIndex = 0
        load()
    }

    @Synchronized
    fun onStop() {
        isRunning = false
        cancelTimers()
        networksIndex = 0
        destroyBanner()
    }

    @Synchronized
    fun onDestroy() {
        isRunning = false
        cancelTimers()
        destroyBanner()
        networksIndex = 0
        loadAttempts = 0

        // Clearing and nulling the container makes later show posts and guards skip their work.
        bannerContainer?.removeAllViews()
        bannerContainer?.visibility = View.GONE
        bannerContainer = null
    }

    private fun load() {
        cancelTimers()
        if (activity == null || bannerContainer == null || !isRunning) return
        if (loadAttempts >= MAX_LOAD_ATTEMPTS) {
            // After too many failed rounds, wait 5 minutes since the last load before trying again
            val elapsed = System.currentTimeMillis() - loadingTimestamp
            // toMinutes truncates, so with loadAttempts at 3 a load 4 min 59 s after the last
            // attempt is ignored, while at 5 min the counter resets and a new round starts.
            if (TimeUnit.MILLISECONDS.toMinutes(elapsed) < 5) {
                Timber.d("Ignoring banner request (exceeded max attempts = $MAX_LOAD_ATTEMPTS)")
                return
            }
            loadAttempts = 0
        }

        destroyBanner()
        networksLoadingOrder.clear()
        // Copying the order each time picks up changes to the factory's currentNetworksOrder; if
        // the new list is shorter, e.g. index 3 with 2 networks, the index wraps to 0.
        networksLoadingOrder.addAll(factory.currentNetworksOrder)
        if (networksIndex > networksLoadingOrder.lastIndex) networksIndex = 0
        loadNextBanner()
        // Posted after loadNextBanner returns, so the reset timer is armed whenever load gets past
        // its guards.
        scheduleWaterfallReset()
    }

    private fun scheduleWaterfallReset() {
        // Clearing pending callbacks first means each call leaves a fresh delay rather than adding
        // to an older one.
        resetWaterfallHandler.removeCallbacksAndMessages(null)
        resetWaterfallHandler.postDelayed(object : Runnable {
            override fun run() {
                Timber.w("BannerWrapper reset!")
                // A reset restarts from the first network even if a later one is currently shown.
                networksIndex = 0
                load()
                resetWaterfallHandler.postDelayed(this, dynamicParameters.restartTimeMillis)
            }
        }, dynamicParameters.restartTimeMillis)
    }

    private fun cancelTimers() {
        loadBannerHandler.removeCallbacksAndMessages(null)
        resetWaterfallHandler.removeCallbacksAndMessages(null)
    }

    private fun destroyBanner() {
        banner?.destroy()
        banner = null
    }

    private fun show() {
        if (activity == null || networksLoadingOrder.isEmpty() || bannerContainer == null || !isRunning) {
            cancelTimers()
            networksIndex = 0
            return
        }
        val banner = this.banner ?: return
        val bannerView = banner.getBanner()
        if (bannerView != null) {
            Timber.d("showing ${banner.nickname} banner")

            (bannerView.parent as? ViewGroup)?.removeView(bannerView)
            // The view change is posted to the main thread, and the container is checked again
            // because onDestroy may null it before the post runs.
            Handler(Looper.getMainLooper()).post {
                if (bannerContainer == null) return@post
                bannerContainer?.let {
                    it.removeAllViews()
                    it.addView(bannerView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    it.visibility = View.VISIBLE
                }
            }

        } else {
            // A banner that reported success but has no view counts as a failed network.
            onLoadError()
        }
    }


    @Synchronized
    private fun loadNextBanner() {
        val ctx = activity
        val container = bannerContainer

        if (ctx == null || networksLoadingOrder.isEmpty() || container == null || !isRunning) {
            cancelTimers()
            networksIndex = 0
            return
        }
        // Any previous banner is destroyed before the next one is created, so only one is alive at
        // a time.
        destroyBanner()

        // networksIndex is reset to 0 when a reloaded order is too short for it, and onLoadError keeps it
        // below the list size, so this index stays in range.
        val networkNickname = networksLoadingOrder[networksIndex]
        try {
            val b = try {
                // The factory throws IllegalArgumentException for unknown or unsupported
                // nicknames; that counts as a failure and moves the waterfall on.
                factory.createBanner(networkNickname)
            } catch (e: IllegalArgumentException) {
                onLoadError()
                return
            }

            banner = b
            try {
                loadingTimestamp = System.currentTimeMillis()
                // The result arrives later through onLoadError or onLoadSuccess; an exception
                // thrown here is treated as a failure.
                b.load(ctx, adsConsent.flagNonPersonalizedAds(), this, paidEventListener)
            } catch (e: Exception) {
                Timber.e(e, "Banner load exception")
                onLoadError()
            }

        } catch (iae: IllegalArgumentException) {
            onLoadError()
        }
    }

    override fun onLoadError() {
        val name =
            if (networksIndex in 0..networksLoadingOrder.lastIndex) networksLoadingOrder[networksIndex]
            else "INVALID"
        Timber.e("Error when showing $name banner.")

        // Move on to the next network; wrapping back to 0 means the whole waterfall failed
        networksIndex = (networksIndex + 1).mod(networksLoadingOrder.size)
        if (networksIndex != 0) {
            load()
        } else {
            // Cancelling the timers here also stops the periodic reset until something calls load
            // again.
            loadAttempts++
            cancelTimers()
            bannerContainer?.visibility = View.GONE
            restartWaterfallWithDelay()
        }
    }

    override fun onLoadSuccess() {
        loadAttempts = 0
        show()

        // The index is reset only when a view exists; otherwise show has already called
        // onLoadError, which advanced it.
        if (banner?.getBanner() != null) {
            networksIndex = 0
        }
    }

    private fun restartWaterfallWithDelay() {
        // From the third failed round on, nothing retries automatically; the next load must come
        // from onStart, subject to the 5-minute wait.
        if (loadAttempts >= MAX_LOAD_ATTEMPTS) {
            return
        }
        loadBannerHandler.removeCallbacksAndMessages(null)
        loadBannerHandler.postDelayed({
            networksIndex = 0
            load()
        }, 20000)
    }

    companion object {
        private const val MAX_LOAD_ATTEMPTS = 3
        private const val DEFAULT_REFRESH_TIME_SECONDS = 20
        const val DEFAULT_RESTART_TIME_SECONDS = 120
    }

}
