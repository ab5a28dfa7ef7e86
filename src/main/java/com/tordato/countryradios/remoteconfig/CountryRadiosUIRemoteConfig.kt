/*
 * Reads UI-related Firebase Remote Config values and turns them into layout and popup settings:
 * the four-column grid, the player MREC, the near-me popup, splash restart, consent popup timing
 * and tooltips. The cached properties are filled at construction and change only when
 * updateRemoteState runs. Every reader accepts a value only when its source is remote or in-app
 * default, and a failed parse falls back to a fixed value. The span and ad-interval getters switch
 * to four-column variants only when useFourItems is set and the device passes the
 * medium-smartphone width check.
 */
package com.tordato.countryradios.remoteconfig

import android.app.Application
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import android.view.WindowMetrics
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.tordato.countryradios.R
import com.tordato.countryradios.remoteconfig.cmppopup.CmpPopupConfiguration
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupParser
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupRemoteConfig
import com.tordato.countryradios.screens.common.adapters.GetAdapterAdInterval
import com.tordato.countryradios.screens.common.adapters.GetContentAdsSpanSize
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipData
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipDataParser
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class CountryRadiosUIRemoteConfig(
    private val application: Application,
    private val analyticsManager: AnalyticsManager2,
) {
    /**
     * These fields hold the values seen at construction. Code that reads them gets stale data
     * until updateRemoteState is called again.
     */
    var showNearMePopup: NearMePopupRemoteConfig = getRemoteShowNearMePopup()
    var useFourItems: Boolean = getRemoteUseFourItems()
    var enablePlayerMREC: Boolean = getRemoteEnablePlayerMREC()
    private var restartSplash: Boolean = getRestartSplash()
    var cmpConfiguration: CmpPopupConfiguration = getRemoteCmpConfiguration()

    /**
     * Call this after new Remote Config values have been activated. Each field is re-read in the
     * same order as its initializer.
     */
    fun updateRemoteState() {
        showNearMePopup = getRemoteShowNearMePopup()
        useFourItems = getRemoteUseFourItems()
        enablePlayerMREC = getRemoteEnablePlayerMREC()
        restartSplash = getRestartSplash()
        cmpConfiguration = getRemoteCmpConfiguration()
        generateABTestingEvents()
    }

    fun showNearMePermission(): NearMePopupRemoteConfig {
        // Reads the live value on each call instead of the showNearMePopup field, so the two can
        // differ until updateRemoteState runs.
        return getRemoteShowNearMePopup()
    }

    /**
     * Parses the tooltip JSON again on every call. Nothing is cached.
     */
    fun getTooltips(): List<TooltipData> {
        return getRemoteTooltips()
    }

    fun shouldRestartSplash(): Boolean {
        return restartSplash
    }

    fun getTotalSpan(): Int {
        // The total is 4 only for a four-item medium smartphone. Otherwise it is the resource
        // value, which is 3 on devices counted as smartphones.
        return if (isMediumSmartphone && useFourItems) {
            4
        } else application.resources.getInteger(R.integer.v_best_span_total)
    }

    fun getAdsSpanLookup(): GetContentAdsSpanSize {
        return if (isMediumSmartphone && useFourItems) {
            // In four-column mode every ad cell spans all 4 columns, whatever its position.
            GetContentAdsSpanSize { _, _ -> 4 }
        } else {
            GetContentAdsSpanSize.DefaultGetAdsSpan
        }
    }

    fun getContentSpanLookup(): GetContentAdsSpanSize {
        return if (isMediumSmartphone && useFourItems) {
            // An item where positionInGroup is true takes one of the 4 columns. Any other item
            // spans the full row.
            GetContentAdsSpanSize { _, positionInGroup -> if (positionInGroup) 1 else 4 }
        } else {
            GetContentAdsSpanSize.DefaultGetContentSpan
        }
    }

    fun getAdapterAdInterval(): GetAdapterAdInterval {
        return if (isMediumSmartphone && useFourItems) {
            // The interval is fixed at 15 in four-column mode.
            GetAdapterAdInterval { 15 }
        } else {
            GetAdapterAdInterval.Default
        }
    }

    /**
     * Recomputed from resources and window metrics on every access. Nothing is cached.
     */
    private val isMediumSmartphone: Boolean
        private get() = isSmartphone && isAtLeastMediumWidth

    private val isSmartphone: Boolean
        /**
         * A span resource of exactly 3 is the only sign used to detect a smartphone.
         */
        private get() = application.resources.getInteger(R.integer.v_best_span_total) == 3

    private val isAtLeastMediumWidth: Boolean
        private get() {
            val wm = application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dwPixels: Int
            val density = application.resources.displayMetrics.density
            // API 30 and above measure the current window bounds. Older versions use the real size
            // of the default display, which can be wider than the app window.
            dwPixels = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics: WindowMetrics = wm.getCurrentWindowMetrics()
                windowMetrics.getBounds().width()
            } else {
                val size = Point()
                val display = wm.getDefaultDisplay()
                display.getRealSize(size)
                size.x
            }
            // window width in dp has to reach 330
            return dwPixels / density >= 330
        }

    private fun getRemoteUseFourItems(): Boolean {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configValue = remoteConfig.getValue("USE_GRID_FOUR")
        // The else branch covers the static source, meaning no remote value and no default exist,
        // and that case enables the grid. A value that is not a boolean yields false.
        return when (configValue.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> kotlin.runCatching {
                configValue.asBoolean()
            }.getOrDefault(false)

            else -> true
        }
    }

    private fun getRemoteTooltips(): List<TooltipData> {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configValue = remoteConfig.getValue("TOOLTIPS")
        return when (configValue.source) {
            // An unset key or invalid JSON gives TooltipDataParser.EMPTY.
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> kotlin.runCatching {
                TooltipDataParser.parseRoot(configValue.asString())
            }.getOrDefault(TooltipDataParser.EMPTY)

            else -> TooltipDataParser.EMPTY
        }
    }

    private fun getRemoteEnablePlayerMREC(): Boolean {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configValue = remoteConfig.getValue("ENABLE_PLAYER_DETAIL_MREC")
        return when (configValue.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> kotlin.runCatching {
                configValue.asBoolean()
            }.getOrDefault(false)

            else -> true
        }
    }

    private fun getRemoteShowNearMePopup(): NearMePopupRemoteConfig {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configValue = remoteConfig.getValue("SHOW_LOCATION_POPUP_SETTINGS")
        // DEFAULT is replaced only when parsing succeeds, so malformed JSON or an unset key keeps
        // it.
        var popupConfig = NearMePopupRemoteConfig.DEFAULT
        when (configValue.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> {
                kotlin.runCatching { NearMePopupParser.parse(configValue.asString()) }
                    .onSuccess { popupConfig = it }
            }

            else -> {}
        }
        return popupConfig
    }

    private fun getRestartSplash(): Boolean {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configValue = remoteConfig.getValue("SPLASH_1_HOUR")
        return when (configValue.source) {
            // With no remote or default value, the splash restart stays off.
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> configValue.asBoolean()
            else -> false
        }
    }

    private fun getRemoteCmpConfiguration(): CmpPopupConfiguration {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configValue = remoteConfig.getValue("CONSENT_CONFIGURATION")
        // Same fallback as the near-me popup: DEFAULT survives any parse failure or unset key.
        var config: CmpPopupConfiguration = CmpPopupConfiguration.DEFAULT
        when (configValue.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> {
                kotlin.runCatching { CmpPopupConfiguration.parse(configValue.asString()) }
                    .onSuccess { config = it }
            }

            else -> {}
        }
        return config
    }

    private fun generateABTestingEvents() {
    }
}
