/*
 * Shows a settings screen inflated from the preference XML resource passed in the arguments, and
 * keeps its alarm, sleep timer, radio pickers, default country, equalizer, version, buy-pro and
 * battery entries in step with stored settings and the database. onCreatePreferences inflates the
 * XML and fills the dynamic lists. onStart and onStop pair up to connect and disconnect the media
 * browser connection, the events receiver, the purchase listener and this fragment as the
 * shared-preference listener. Stored setting changes go through onSharedPreferenceChanged, which
 * refreshes widgets, reschedules the alarm, broadcasts an equalizer event or applies night mode.
 * Clicks and dialog requests are routed by key or preference type to purchase, consent, battery
 * settings or custom dialog fragments.
 */
package com.tordato.countryradios.screens.preferences

import kotlinx.coroutines.plus
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.audiofx.Equalizer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import androidx.preference.TwoStatePreference

import com.garlano.android.weak
import com.garlano.coreprovider.ads.notgdpr.PrivacyPolicy
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.coreprovider.consent.AdsConsent
import com.garlano.coreprovider.consent.listeners.PreloadConsentListener
import com.garlano.fullstory.FSWrapper
import com.garlano.fullstory.page.FSWrapperPage
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.billing.BillingUseCase
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.preference.ExpandableListPreference
import com.garlano.ituner.preference.ExpandableListPreferenceDialogFragmentCompat
import com.garlano.ituner.preference.ImageListPreference
import com.garlano.ituner.preference.ImageListPreferenceDialogFragmentCompat
import com.garlano.ituner.preference.NumberPickerPreference
import com.garlano.ituner.preference.NumberPickerPreferenceDialogFragmentCompat
import com.garlano.ituner.preference.SupportPreference
import com.garlano.ituner.preference.SupportPreferenceDialogFragmentCompat
import com.garlano.ituner.preference.TimePreference
import com.garlano.ituner.preference.TimePreferenceDialogFragmentCompat
import com.garlano.ituner.preference.WebViewPreference
import com.garlano.ituner.preference.WebViewPreferenceDialogFragmentCompat
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.playables.GetLastHeardStationUseCase
import com.garlano.ituner.usecases.playables.GetRemoteTopStationsUseCase
import com.garlano.ituner.utils.NightModeUtils
import com.garlano.ituner.utils.UserAlarmUseCase
import com.garlano.ituner.utils.UserSleepTimerUseCase
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.objects.Country
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.R
import com.tordato.countryradios.preference.alarm.AlarmPreference
import com.tordato.countryradios.preference.alarm.AlarmTimeDialogFragment
import com.tordato.countryradios.preference.sleeptimer.SleepTimerDurationDialogFragment
import com.tordato.countryradios.preference.sleeptimer.SleepTimerPreference
import com.tordato.countryradios.preference.sleeptimer.SleepTimerPreferenceDialogFragment
import com.tordato.countryradios.repositories.battery.BatteryRestrictionsUtils
import com.tordato.countryradios.screens.permissions.RequestAlarmPermissionsDialog

import java.lang.ref.WeakReference
import java.time.LocalTime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The fragment is its own shared-preference listener, so `this` is what onStart registers and
 * onStop removes.
 */
class PreferencesFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned in onViewCreated. onStart calls connect on it, so it relies on the fragment
     * lifecycle running onViewCreated before onStart. Any earlier read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mediaBrowserConnection: MyMediaBrowserConnection
    /**
     * Set in onViewCreated from the XML resource in use. It stays null for any resource other than
     * the two mapped ones, so onResume and onPause skip started/ended.
     */
    var fsPage: FSWrapperPage? = null

    /**
     * Reads the resource id that newInstance stores in the arguments. requireArguments throws if
     * the fragment was built without arguments, and the value is 0 when the key is absent.
     */
    val preferencesXml: Int
        get() = requireArguments().getInt(ARG_PREFERENCES_RES, 0)

    /**
     * The XML must be added first, because every setup step below looks its preferences up by key
     * in the inflated tree.
     */
    fun initPreferences() {
        addPreferencesFromResource(preferencesXml)
        setupVersionPreference()
        setupEqualizerSetting()

        // A misc category with no children is detached from its parent, so no empty header is
        // shown. The safe call skips the removal when the category has no parent.
        val prefCategoryMisc = findPreference("misc_category") as? PreferenceCategory
        if (prefCategoryMisc != null && prefCategoryMisc.preferenceCount == 0) {
            prefCategoryMisc.parent?.removePreference(prefCategoryMisc)
        }

        // Summary providers are installed before setupAllPreferences fills the radio pickers'
        // entries.
        configureSummaryProviders()
        setupAllPreferences()

        // Also run in onResume, so a restriction changed in system settings shows after the user
        // returns.
        setupBatteryRestrictionsSetting()
    }

    /**
     * Resolved from the application instance on first use.
     */
    val analyticsManager: AnalyticsManager2 by lazy { MyApplication.getInstance().analyticsManager }

    private val billingModule: BillingModule by lazy { MyApplication.getInstance().billingModule }
    /**
     * The callback hands its work to the main looper, so the preference UI is updated on the main
     * thread whatever thread the billing module calls from. Both setup methods return early if the
     * fragment is no longer added when the post runs.
     */
    private val purchaseListener: BillingModule.PurchaseListener = object : BillingModule.PurchaseListener {
        override fun onAppPurchased(sku: AppSkuPrice?, isRestored: Boolean) {
            // Update Version - Buy PRO Preference
            Handler(Looper.getMainLooper()).post {
                // A purchase can make the app non-free. setupVersionPreference then removes
                // buy-pro, and setupEqualizerSetting switches to filling the preset list.
                setupVersionPreference()
                setupEqualizerSetting()
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts are handled only while the
     * fragment is started.
     */
    private val eventsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Intents without an action are ignored.
            val action = intent.action ?: return
            when (action) {
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                    // Favorites or recents changed elsewhere, so both radio pickers are rebuilt
                    // from fresh queries.
                    setupAllRadioPreferences()
                }
                "com.garlano.ui.events.ALARM_PERMISSIONS_SUCCESS" -> {
                }
            }
        }
    }

    /**
     * rootKey and the saved state are not used; the whole XML given in the arguments is inflated
     * every time.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        initPreferences()
    }

    /**
     * Every screen passes through here before display, so the whole tree loses its reserved icon
     * space before super shows it.
     */
    override fun setPreferenceScreen(preferenceScreen: PreferenceScreen?) {
        if (preferenceScreen != null) {
            hideAllPreferenceIcons(preferenceScreen)
        }
        super.setPreferenceScreen(preferenceScreen)
    }

    /**
     * Depth-first recursion over the group. Nested categories and sub-screens have
     * isIconSpaceReserved cleared as well, not just top-level items.
     */
    fun hideAllPreferenceIcons(preferenceGroup: PreferenceGroup) {
        for (i in 0 until preferenceGroup.preferenceCount) {
            val preference = preferenceGroup.getPreference(i)
            preference.isIconSpaceReserved = false
            if (preference is PreferenceGroup) {
                hideAllPreferenceIcons(preference)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.setBackgroundResource(R.color.v_best_color_background)

        // Only the full preferences XML and the alarm-only XML map to a page name; any other
        // resource leaves fsPage null.
        fsPage = when (preferencesXml) {
            R.xml.preferences -> FSWrapper.page("Preferences")
            R.xml.preferences_alarm_only -> FSWrapper.page("Preferences Alarm")
            else -> null
        }

        // A new connection is created for each view. The listener holds the fragment only through
        // a weak reference, so the connection does not keep a destroyed fragment reachable.
        mediaBrowserConnection = MyMediaBrowserConnection(requireContext(), MediaService2::class.java)
        val mediaSessionListener = MediaSessionListener(this.weak)
        mediaBrowserConnection.run {
            // The same object serves as both the connection listener and the controller data
            // listener.
            setConnectionListener(mediaSessionListener)
            addMediaControllerListener(mediaSessionListener)
        }
    }

    override fun onStart() {
        super.onStart()

        // Paired with disconnect in onStop. The controller from this connection is what
        // startSleepTimer uses to start playback.
        mediaBrowserConnection.connect()

        // Events
        EventsHelper.registerReceiver(requireContext(), eventsReceiver,
            "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.ui.events.ALARM_PERMISSIONS_SUCCESS"
        )

        // In-App Purchases
        billingModule.addPurchaseListener(purchaseListener)

        // Apply Setting Changes
        preferenceManager.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStop() {
        // Every registration made in onStart is undone here before super.onStop, so no callback
        // reaches a stopped fragment.
        preferenceManager.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
        mediaBrowserConnection.disconnect()

        // Events
        EventsHelper.unregisterReceiver(requireContext(), eventsReceiver)

        // In-App Purchases
        billingModule.removePurchaseListener(purchaseListener)

        super.onStop()
    }

    /**
     * Resyncs state that can change while the screen is hidden: the stored alarm flag, the sleep
     * timer's running state and the battery restriction.
     */
    override fun onResume() {
        super.onResume()
        fsPage?.started()
        verifyUniqueAlarmWasDisabled()
        // Only the start/stop button is refreshed here; the duration display is left as it is.
        updateNewSleepTimerPreference(timestampChanged = true)
        setupBatteryRestrictionsSetting()
    }

    override fun onPause() {
        super.onPause()
        fsPage?.ended()
    }

    /**
     * The guard drops callbacks after detach, where getString would throw. It also drops a null
     * preferences object or a null key.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (!isAdded || sharedPreferences == null || key == null)
            return
        val prefAlarmKey = getString(R.string.pref_key_alarm)
        val prefAlarmDays = getString(R.string.pref_key_alarm_days)
        val prefAlarmTime = getString(R.string.pref_key_alarm_time)
        val prefAlarmRadio = getString(R.string.pref_key_alarm_radio)
        val prefSleepDuration = getString(R.string.pref_key_sleep_timer_duration)
        val prefSleepStarted = getString(R.string.pref_key_sleep_timer_started_timestamp)

        // The first matching key wins. The default country key is matched only so it falls into no
        // other branch.
        if (key == getString(R.string.pref_key_default_country)) {
            // Default country changes need no handling here
        } else if (key == prefSleepDuration) {
            // Duration and start timestamp each refresh only their own part of the sleep timer
            // widget.
            updateNewSleepTimerPreference(durationChanged = true)
        } else if (key == prefSleepStarted) {
            updateNewSleepTimerPreference(timestampChanged = true)
        } else if (key == prefAlarmKey ||
            key == prefAlarmDays ||
            key == prefAlarmTime ||
            key == prefAlarmRadio) {
            // All four alarm keys reschedule through updateAlarm. Only the on/off key toggles the
            // radio picker's enabled state, and only the time key refreshes the time display.
            if (key == prefAlarmKey) {
                updateAlarmSubPreferences()
            } else if (key == prefAlarmTime) {
                updateNewAlarmPreference(true)
            }
            updateAlarm()
            // Counted only when the stored flag reads true after the change, that is when the
            // alarm is turned on.
            if (key == prefAlarmKey && sharedPreferences.getBoolean(prefAlarmKey, false)) {
                analyticsManager.usedAlarm()
            }
        } else if (key == getString(R.string.pref_key_eq)) {
            // The chosen preset index is already stored; this broadcast tells other components to
            // read it.
            EventsHelper.sendEvent(requireContext(), "com.garlano.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED")
        } else if (key == getString(R.string.pref_key_night_mode)) {
            NightModeUtils.applyNightMode(requireContext())
        }
    }

    /**
     * Keyless preferences return false without calling super. For the other keys, a side effect
     * runs first and then super still performs the default click handling.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {

        // Process the Clicked Items in the Preferences Screen
        if (preference.key == null) {
            return false
        } else if (preference.key == getString(R.string.pref_key_buy_pro)) {
            // With no activity attached, no purchase flow is started.
            activity?.let { BillingUseCase.triggerAppPurchase(billingModule, it, "pro_upgrade") }
        } else if (preference.key == getString(R.string.pref_key_consent_sdk)) {
            showConsentOrPrivacyTerms()
        } else if (preference.key == getString(R.string.pref_key_battery_restriction)) {
            val context = requireContext()
            // The settings screen opens either way; analytics is recorded only if the app is
            // restricted at the moment of the click.
            BatteryRestrictionsUtils.showBatterySettings(context)
            if (BatteryRestrictionsUtils.isBatteryRestricted(context)) {
                analyticsManager.clickedBatteryPreference()
            }
        } else if (preference.key == getString(R.string.pref_key_clock_mode)) {
            // The cast assumes the clock mode key belongs to a two-state preference. By click time
            // the androidx click handling has already toggled it, so isChecked is the new value.
            analyticsManager.changedClockModeSetting((preference as TwoStatePreference).isChecked)
        }

        // Trigger the Actual Preference Item Click
        return super.onPreferenceTreeClick(preference)
    }

    /**
     * The type checks run in this order, so a preference matching several types gets the dialog of
     * the first match. Within number pickers, the sleep timer duration key gets its own dialog.
     */
    override fun onDisplayPreferenceDialog(preference: Preference) {
        val f: PreferenceDialogFragmentCompat? = if (preference is ExpandableListPreference) {
            ExpandableListPreferenceDialogFragmentCompat.newInstance(
                preference.key,
                R.drawable.icon_stations_daynight
            )
        } else if (preference is TimePreference) {
            TimePreferenceDialogFragmentCompat.newInstance(
                preference.getKey()
            )
        } else if (preference is NumberPickerPreference) {
            if (preference.getKey() == getString(R.string.pref_key_sleep_timer_duration)) {
                SleepTimerPreferenceDialogFragment.newInstance(preference.getKey())
            } else {
                NumberPickerPreferenceDialogFragmentCompat.newInstance(
                    preference.getKey()
                )
            }
        } else if (preference is ImageListPreference) {
            ImageListPreferenceDialogFragmentCompat.newInstance(
                preference.getKey()
            )
        } else if (preference is SupportPreference) {
            SupportPreferenceDialogFragmentCompat.newInstance(
                preference.getKey()
            )
        } else if (preference is WebViewPreference) {
            WebViewPreferenceDialogFragmentCompat.newInstance(preference.getKey())
        } else {
            null
        }
        // show returns Unit, which is non-null, so the elvis branch runs only when no custom
        // dialog was chosen. Those preferences fall back to the standard dialogs in super.
        f?.let {
            // The dialog fragments locate their preference through this target fragment.
            it.setTargetFragment(this, 0)
            it.show(
                parentFragmentManager,
                "preference.dialog"
            )
        } ?: super.onDisplayPreferenceDialog(preference)
    }

    /**
     * Runs once after inflation: listeners for the alarm and sleep widgets, then radio lists,
     * country list, version and equalizer.
     */
    fun setupAllPreferences() {
        setupNewAlarmPreference()
        setupNewSleepTimerPreference()
        setupAllRadioPreferences()
        setupDefaultCountryPreference()
        setupVersionPreference()
        setupEqualizerSetting()
    }

    /**
     * Returns early when not added, because getString and parentFragmentManager need an attached
     * fragment.
     */
    fun setupNewAlarmPreference() {
        if (!isAdded)
            return

        val alarmCustomWidget = findPreference(getString(R.string.pref_key_alarm_custom_widget)) as? AlarmPreference
            ?: return
        // The time dialog opens seeded with the widget's current time and tagged like the other
        // preference dialogs.
        alarmCustomWidget.setTimeClickListener { prefKey ->
            val alarmTime: LocalTime = alarmCustomWidget.getTime()
            val frg: AlarmTimeDialogFragment = AlarmTimeDialogFragment.newInstance(prefKey, alarmTime)
            frg.show(parentFragmentManager, "preference.dialog")
        }

        // The alarm radio picker starts enabled only if the alarm widget reports the alarm as on.
        val alarmEnabled: Boolean = alarmCustomWidget.getAlarmEnabled()
        val radioKey = getString(R.string.pref_key_alarm_radio)
        val pref: ExpandableListPreference? = findPreference(radioKey) as? ExpandableListPreference
        pref?.isEnabled = alarmEnabled
    }

    /**
     * Applies the same enable rule as setupNewAlarmPreference and is called again whenever the
     * on/off state changes. If either preference is missing it does nothing.
     */
    fun updateAlarmSubPreferences() {
        val alarmCustomWidgetKey = getString(R.string.pref_key_alarm_custom_widget)
        val alarmRadioCustomWidgetKey = getString(R.string.pref_key_alarm_radio)
        val alarmCustomWidget: AlarmPreference = findPreference(alarmCustomWidgetKey) as? AlarmPreference
            ?: return
        val radioWidget: Preference = findPreference(alarmRadioCustomWidgetKey) ?: return
        radioWidget.isEnabled = alarmCustomWidget.getAlarmEnabled()
    }

    /**
     * With false it returns at once; with true it refreshes only the widget's time display.
     */
    fun updateNewAlarmPreference(timeChanged: Boolean) {
        // Abort Early if there is Nothing to Do
        if (!timeChanged)
            return

        // Try to Find the Alarm Pref
        val alarmKey = getString(R.string.pref_key_alarm_custom_widget)
        val pref: AlarmPreference = findPreference(alarmKey) as? AlarmPreference
            ?: return

        // Time Summary Update
        pref.updateTimeWidget()
    }

    /**
     * Both flags default to false, so a call with no arguments only looks the preference up.
     */
    fun updateNewSleepTimerPreference(durationChanged: Boolean = false, timestampChanged: Boolean = false) {
        // Try to Find the Sleep Timer Pref
        val prefKey = getString(R.string.pref_key_sleep_timer_custom_widget)
        val pref: SleepTimerPreference = findPreference(prefKey) as? SleepTimerPreference
            ?: return

        // Duration Summary Update
        if (durationChanged)
            pref.updateDurationWidget()

        // Start/Stop Button Summary Update
        if (timestampChanged)
            pref.updatePlayPauseWidget()
    }

    /**
     * Both pickers store "0" for the last-heard option, matching the entry that setupAlarmRadio
     * and setupSleepTimerRadio put in their lists.
     */
    fun configureSummaryProviders() {
        // When you use ExpandableListPreference, set the SummaryProvider
        // that renders the text for the current value selected

        // Sleep Timer Radio Selector
        (findPreference(getString(R.string.pref_key_sleep_timer_radio)) as? ExpandableListPreference)?.let { it1 ->
            it1.setSummaryProvider {
                // "0" shows the last-radio text. Any other value is read as a numeric radio id and
                // shown by station name, with the last-radio text used when no radio has that id.
                val idStr = it1.value
                if (idStr == "0") {
                    getString(R.string.TRANS_PREF_ALARM_LAST_RADIO)
                } else {
                    Radio.get(MyApplication.getInstance().daoSession, idStr.toString().toLong())?.name
                        ?: getString(R.string.TRANS_PREF_ALARM_LAST_RADIO)
                }
            }
        }

        // Alarm Radio Selector
        (findPreference(getString(R.string.pref_key_alarm_radio)) as? ExpandableListPreference)?.let { it1 ->
            it1.setSummaryProvider {
                // Same rule as the sleep timer summary: "0", or an id with no matching radio,
                // shows the last-radio text.
                val idStr = it1.value
                if (idStr == "0") {
                    getString(R.string.TRANS_PREF_ALARM_LAST_RADIO)
                } else {
                    Radio.get(MyApplication.getInstance().daoSession, idStr.toString().toLong())?.name
                        ?: getString(R.string.TRANS_PREF_ALARM_LAST_RADIO)
                }
            }
        }
    }

    /**
     * Fills three parallel arrays, where index i describes one country. For countries [A, B] the
     * entries are [name A, name B], the stored values are [code A, code B] and the images are the
     * local flag URLs.
     */
    fun setupDefaultCountryPreference() {
        if (!isAdded)
            return

        // Get the Preference
        val key = resources.getString(R.string.pref_key_default_country)
        val pref: ImageListPreference? = findPreference(key) as? ImageListPreference
        if (pref == null)
            return

        // Get All Countries
        val countries: List<Country>? = Country.getAll(
            MyApplication.getInstance().daoSession
        )
        // If the country query returns null, the preference keeps whatever entries the XML gave
        // it.
        countries ?: return

        // Generate the Country Array Values
        val entries = arrayOfNulls<CharSequence>(countries.size)
        val entryValues = arrayOfNulls<CharSequence>(countries.size)
        val entryImages = arrayOfNulls<CharSequence>(countries.size)
        countries.indices.forEach { i ->
            entries[i] = countries[i].name
            entryValues[i] = countries[i].code
            entryImages[i] = countries[i].localFlagUrl
        }
        pref.entries = entries
        pref.entryValues = entryValues
        pref.entryImages = entryImages
    }

    /**
     * Radio-type favorites and recents are queried once and shared by both pickers. The method
     * returns before any query when neither picker is on this screen.
     */
    fun setupAllRadioPreferences() {
        if (!isAdded)
            return

        val key: String = resources.getString(R.string.pref_key_alarm_radio)
        val alarmRadioWidget: ExpandableListPreference? = findPreference(key) as? ExpandableListPreference

        val key1: String = resources.getString(R.string.pref_key_sleep_timer_radio)
        val sleepTimerRadio: ExpandableListPreference? = findPreference(key1) as? ExpandableListPreference

        if (alarmRadioWidget == null && sleepTimerRadio == null)
            return

        val session: DaoSession = MyApplication.getInstance().daoSession
        val types = listOf(UserSelectedEntity.MediaType.RADIO)
        val userFavorites: List<UserSelectedEntity> = UserSelectedEntityQueries.getAllFavorites(session, types)
        val userRecents: List<UserSelectedEntity> = UserSelectedEntityQueries.getAllRecent(session, types)

        alarmRadioWidget?.let {
            setupAlarmRadio(it, session, userFavorites, userRecents)
        }

        sleepTimerRadio?.let {
            setupSleepTimerRadio(it, session, userFavorites, userRecents)
        }
    }

    /**
     * List layout: the currently selected station (only when the id is not 0 and the station is
     * found), then the last-heard entry, then favorites, then recents. Example: id 57 with 3
     * favorites and 2 recents gives 3+2+2 = 7 slots — index 0 is station 57, index 1 is
     * last-heard, 2..4 are favorites and 5..6 are recents. With id 0 there are 6 slots.
     */
    fun setupAlarmRadio(
        pref: ExpandableListPreference,
        session: DaoSession,
        userFavorites: List<UserSelectedEntity>,
        userRecents: List<UserSelectedEntity>) {
        // The stored value is expected to be present and to hold an integer string.
        val idStr: String = pref.value!!
        val id: Int = Integer.valueOf(idStr)

        val count = userFavorites.size + userRecents.size + when {
            id == 0 -> 1
            else -> 2
        }
        val entries: Array<CharSequence?> = arrayOfNulls(count)
        val entryValues: Array<CharSequence?> = arrayOfNulls(count)
        val entryImages: Array<CharSequence?> = arrayOfNulls(count)
        val entryGroups: Array<CharSequence?> = arrayOfNulls(count)
        var i = 0
        if (id != 0) {
            val selectedRadio: Radio? = Radio.get(session, id.toLong())
            if (selectedRadio != null) {
                entries[i] = selectedRadio.title
                entryValues[i] = selectedRadio.id.toString()
                entryImages[i] = selectedRadio.imageURL
                entryGroups[i] = ""
                i++
            }
        }

        val headerLastUsed: String = getString(R.string.TRANS_PREF_ALARM_SELECT_LAST_RADIO)
        entries[i] = headerLastUsed
        // "0" is the value that the summary providers and the id == 0 check treat as the
        // last-heard option.
        entryValues[i] = "0"
        entryImages[i] = ""
        entryGroups[i] = ""
        i++
        val headerFavorites: String = getString(R.string.TRANS_HOME_HEADER_FAVORITES)
        userFavorites.forEach {radio ->
            val item: UserSelectable = radio.selectable
            entries[i] = item.title
            // Values are object ids as strings, the same form as the selected station's entry, so
            // the summary provider can look them up as radio ids.
            entryValues[i] = item.objectId.toString()
            entryImages[i] = item.imageURL
            // Group names carry the localized headers that the expandable list groups items under.
            entryGroups[i] = headerFavorites
            i++
        }
        val headerRecents: String = getString(R.string.TRANS_HOME_HEADER_RECENTS)
        userRecents.forEach { radio ->
            val item: UserSelectable = radio.selectable
            entries[i] = item.title
            entryValues[i] = item.objectId.toString()
            entryImages[i] = item.imageURL
            entryGroups[i] = headerRecents
            i++
        }
        pref.entries = entries
        pref.entryValues = entryValues
        pref.entryImages = entryImages
        pref.entryGroups = entryGroups
    }

    /**
     * Builds the sleep timer picker with exactly the layout and slot count described for
     * setupAlarmRadio, from the same shared favorites and recents lists.
     */
    fun setupSleepTimerRadio(
        pref: ExpandableListPreference,
        session: DaoSession,
        userFavorites: List<UserSelectedEntity>,
        userRecents: List<UserSelectedEntity>
    ) {
        val idStr: String = pref.value!!
        val id: Int = Integer.valueOf(idStr)

        val count = userFavorites.size + userRecents.size + when {
            id == 0 -> 1
            else -> 2
        }
        val entries: Array<CharSequence?> = arrayOfNulls(count)
        val entryValues: Array<CharSequence?> = arrayOfNulls(count)
        val entryImages: Array<CharSequence?> = arrayOfNulls(count)
        val entryGroups: Array<CharSequence?> = arrayOfNulls(count)
        var i = 0
        if (id != 0) {
            val selectedRadio: Radio? = Radio.get(session, id.toLong())
            if (selectedRadio != null) {
                entries[i] = selectedRadio.title
                entryValues[i] = selectedRadio.id.toString()
                entryImages[i] = selectedRadio.imageURL
                entryGroups[i] = ""
                i++
            }
        }

        val headerLastUsed: String = getString(R.string.TRANS_PREF_ALARM_SELECT_LAST_RADIO)
        entries[i] = headerLastUsed
        // The sleep timer's last-heard option is also stored as "0".
        entryValues[i] = "0"
        entryImages[i] = ""
        entryGroups[i] = ""
        i++
        val headerFavorites: String = getString(R.string.TRANS_HOME_HEADER_FAVORITES)
        userFavorites.forEach {radio ->
            val item: UserSelectable = radio.selectable
            entries[i] = item.title
            entryValues[i] = item.objectId.toString()
            entryImages[i] = item.imageURL
            entryGroups[i] = headerFavorites
            i++
        }
        val headerRecents: String = getString(R.string.TRANS_HOME_HEADER_RECENTS)
        userRecents.forEach { radio ->
            val item: UserSelectable = radio.selectable
            entries[i] = item.title
            entryValues[i] = item.objectId.toString()
            entryImages[i] = item.imageURL
            entryGroups[i] = headerRecents
            i++
        }
        pref.entries = entries
        pref.entryValues = entryValues
        pref.entryImages = entryImages
        pref.entryGroups = entryGroups
    }

    /**
     * Reconciles in one direction only. If the stored alarm flag is false while the widget still
     * shows the alarm on, the widget is switched off and the radio picker disabled. The opposite
     * mismatch is left alone.
     */
    fun verifyUniqueAlarmWasDisabled() {
        val alarmEnabled: Boolean = PreferencesHelpers.getBooleanSetting(
            requireActivity().application,
            R.string.pref_key_alarm,
            false
        )
        val alarmCustomWidget = findPreference(getString(R.string.pref_key_alarm_custom_widget)) as? AlarmPreference
        if (alarmCustomWidget == null)
            return
        if (alarmCustomWidget.getAlarmEnabled() && !alarmEnabled) {
            alarmCustomWidget.setAlarmEnabled(false)
            updateAlarmSubPreferences()
        }
    }

    /**
     * The version summary comes from the application's version name. Buy-pro is removed when the
     * app is not free or billing is not initialized. Once removed, later calls no longer find it,
     * so this method can hide the entry but never bring it back.
     */
    fun setupVersionPreference() {
        if (!isAdded)
            return

        val versionKey = resources.getString(R.string.pref_key_app_version)
        val versionPref: Preference? = findPreference(versionKey)
        if (versionPref != null) versionPref.summary = MyApplication.getInstance().versionName

        val buyProKey: String = resources.getString(R.string.pref_key_buy_pro)
        val buyProPref: Preference?  = findPreference(buyProKey)
        if (buyProPref != null) {
            if (!AppSettingsManager.isFree() || !billingModule.isInitialized) {
                val buyProCategory: PreferenceGroup? = buyProPref.parent
                if (buyProCategory != null)
                    buyProCategory.removePreference(buyProPref)
            }
        }
    }

    /**
     * If the alarm is on but alarm or notification permissions are missing, the widget is switched
     * off and the permission dialog shown instead of scheduling. Otherwise the analytics user
     * property is set and the alarm is scheduled from the stored settings.
     */
    fun updateAlarm() {
        val context = requireContext()
        val alarmCustomWidget = findPreference<Preference>(getString(R.string.pref_key_alarm_custom_widget)) as AlarmPreference
        if (alarmCustomWidget.getAlarmEnabled() && !UserAlarmUseCase.hasAlarmAndNotificationPermissions(context)) {
            alarmCustomWidget.setAlarmEnabled(false)
            showAlarmPermissionScreen()
        } else {
            UserAlarmUseCase.setAnalyticsUserProperty(context, analyticsManager)
            UserAlarmUseCase.scheduleAlarm(context)
        }
    }

    /**
     * Wires the sleep timer widget's three actions. A duration tap opens a dialog seeded with the
     * current milliseconds, start runs startSleepTimer with the expected stop time, and stop
     * cancels through the use case with the shared preferences.
     */
    fun setupNewSleepTimerPreference() {
        if (!isAdded)
            return

        val prefKey = getString(R.string.pref_key_sleep_timer_custom_widget)
        val pref = findPreference(prefKey) as SleepTimerPreference?
        if (pref == null)
            return
        pref.setPropertyClickListener(object : SleepTimerPreference.PropertyClicked {
            override fun onDurationClicked(prefKey: String, millis: Int) {
                val fragment = SleepTimerDurationDialogFragment.newInstance(prefKey, millis)
                fragment.show(parentFragmentManager, "preference.dialog")
            }

            override fun onTimerStarted(startTimestamp: Long, expectedStopTimestamp: Long) {
                startSleepTimer(pref, expectedStopTimestamp)
            }

            override fun onTimerStopped() {
                UserSleepTimerUseCase.cancelSleepTimer(
                    requireContext(),
                    preferenceManager.sharedPreferences!!
                )
            }
        })
    }

    /**
     * Free builds remove the equalizer entry from the start-settings category. Other builds fill
     * it from the device equalizer's presets, and the equalizer is disabled once the names are
     * read. removePreference only finds the entry if it is a direct child of that category.
     */
    fun setupEqualizerSetting() {
        if (!isAdded)
            return

        val eqKey = getString(R.string.pref_key_eq)
        val eqPref: Preference? = findPreference(eqKey)
        if (AppSettingsManager.isFree()) {
            val startSettingsKey = getString(R.string.pref_cat_key_start_settings)
            val startSettingsCategory = findPreference(startSettingsKey) as PreferenceCategory?
            if (eqPref != null && startSettingsCategory != null) {
                startSettingsCategory.removePreference(eqPref)
            }
        } else {
            // Get Descriptions of Available Equalizer Presets
            val eq = Equalizer(0, 1)
            // The list has one extra slot at index 0 for the off option.
            val nrPresets = eq.numberOfPresets.toInt()
            val entryValues = arrayOfNulls<CharSequence>(nrPresets + 1)
            val entryTitles = arrayOfNulls<CharSequence>(nrPresets + 1)

            // None Option
            entryTitles[0] = getString(R.string.TRANS_EQUALIZER_OFF)
            // "-1" is the off value; preset i is stored as the string of i. Example: 3 presets
            // give values ["-1", "0", "1", "2"] and titles [off, name 0, name 1, name 2].
            entryValues[0] = "-1"

            // Other Equalizer Presets
            for (i in 0 until nrPresets) {
                entryTitles[i + 1] = eq.getPresetName(i.toShort())
                entryValues[i + 1] = "" + i
            }

            // Configure the Preference Selector
            if (eqPref is ListPreference) {
                // Entries are applied only if the equalizer key resolves to a list preference.
                eqPref.entries = entryTitles
                eqPref.entryValues = entryValues
            }

            // Disable the Equalizer
            eq.enabled = false
        }
    }

    /**
     * The summary reflects the restriction state at call time, so it is called both at setup and
     * on each resume.
     */
    fun setupBatteryRestrictionsSetting() {
        val eqKey = getString(R.string.pref_key_battery_restriction)
        val pref: Preference? = findPreference(eqKey)
        if (pref == null)
            return

        // Detect and Summary from Battery Restriction Setting
        val summaryRes = if (BatteryRestrictionsUtils.isBatteryRestricted(requireContext())) {
            R.string.TRANS_PREF_BATTERY_SETTINGS_RESTRICTED
        } else {
            R.string.TRANS_PREF_BATTERY_SETTINGS_NOT_RESTRICTED
        }
        pref.setSummary(summaryRes)
    }

    /**
     * The activity is captured before any asynchronous step so the callback can use it. Paid
     * builds go straight to the privacy policy.
     */
    fun showConsentOrPrivacyTerms() {
        val activity: FragmentActivity? = getActivity()
        if (activity == null) {
            return
        }
        if (AppSettingsManager.isPaid()) {

            // PRO version only shows the privacy policy
            PrivacyPolicy.showScreen(activity)

        } else {
            val adsConsent = MyApplication.getInstance().adsConsent
            // The decision waits for the consent preload. When consent is required a consent
            // screen is shown; otherwise the privacy policy is shown.
            adsConsent.observePreload(object : PreloadConsentListener {
                override fun onRequestFinished(required: Boolean, insideConsentRegion: Boolean, shouldShow: Boolean) {
                    if (required) {
                        // GDPR Consent Popup
                        showConsentScreen(activity, insideConsentRegion, adsConsent)
                    } else {
                        // NOT GDPR Consent Popup
                        PrivacyPolicy.showScreen(activity)
                    }
                }
            })
        }
    }

    /**
     * Launched on the activity's lifecycle scope and run inside withResumed, so the popup waits
     * until the activity is resumed and is cancelled with the activity. In the consent region the
     * full consent popup is loaded and shown; elsewhere the other consent screen is used.
     */
    fun showConsentScreen(activity: FragmentActivity, insideConsentRegion: Boolean, adsConsent: AdsConsent) {
        if (AppSettingsManager.isPaid()) {
            return
        }
        activity.lifecycleScope.launch {
            withResumed {
                if (insideConsentRegion) {
                    // GDPR Consent Popup
                    adsConsent.loadAndShowConsentPopup(activity, true)
                } else {
                    // NOT GDPR Consent Popup
                    adsConsent.showNotGdprConsentScreen(activity)
                }
            }
        }
    }

    /**
     * Permissions are checked first; without them the widget is switched off, the permission
     * dialog is shown and no timer starts. With them, playback is started only if a media
     * controller is connected. The timer is started regardless of whether playback succeeds.
     */
    fun startSleepTimer(pref: SleepTimerPreference, expectedStopTimestamp: Long) {
        val context = requireContext()

        if (!UserAlarmUseCase.hasAlarmAndNotificationPermissions(context)) {
            pref.setTimerEnabled(false)
            showAlarmPermissionScreen()
            return
        }

        val controller: MediaControllerCompat? = mediaBrowserConnection.mediaController
        if (controller != null) {
            (GlobalScope + Dispatchers.IO).launch {
                // Runs on the IO dispatcher. It prefers the last heard station and falls back to
                // the first remote top station.
                var radio: Radio? = GetLastHeardStationUseCase.invoke()
                if (radio == null) {
                    radio = try {
                        // Any exception from the top-station lookup, or no station at all, ends
                        // the coroutine without starting playback.
                        getTopStation()
                    } catch (e: Exception) {
                        null
                    } ?: return@launch
                }
                // Playback starts by media id through the controller captured when the timer was
                // started.
                controller.transportControls.playFromMediaId(radio.mediaID, null)
            }
        }

        // Start Sleep Timer
        UserSleepTimerUseCase.startSleepTimer(
            requireContext(),
            preferenceManager.sharedPreferences!!,
            expectedStopTimestamp)
    }

    /**
     * Requests one top station and casts the first result to Radio. An empty result makes first()
     * throw NoSuchElementException, which the caller in startSleepTimer catches along with any
     * failed cast.
     */
    suspend fun getTopStation(): Radio {
        val getCertified = GetRemoteTopStationsUseCase(
            MyApplication.getInstance().homeTabsRepository,
            CountryContentRepository(GetLastLocationAny)
        )
        val result = getCertified(1)
        return result.first() as Radio
    }

    /**
     * Showing a dialog after the state is saved would throw IllegalStateException, so the request
     * is dropped instead. The child manager ties the dialog to this fragment.
     */
    fun showAlarmPermissionScreen() {
        if (childFragmentManager.isStateSaved)
            return
        RequestAlarmPermissionsDialog().show(childFragmentManager, "ALARM_PERMISSIONS")
    }

    /**
     * Callbacks reach the fragment through the weak reference, and get() returns null once the
     * fragment has been collected.
     */
    class MediaSessionListener constructor(
        private val owner: WeakReference<PreferencesFragment>
    ) : MyMediaBrowserConnection.ConnectionListener, MyMediaBrowserConnection.DataListener {

        override fun onConnected(mediaController: MediaControllerCompat) {
            val fragment: PreferencesFragment? = owner.get()
            if (fragment != null) {
            }
        }

        override fun onDisconnected() {
            val fragment: PreferencesFragment? = owner.get()
            if (fragment != null) {
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {}

        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {}
    }

    /**
     * The argument key is shared by newInstance and the preferencesXml getter.
     */
    companion object {
        private const val ARG_PREFERENCES_RES = "ARG_PREFERENCES_RES"

        /**
         * This is the way to build the fragment. A bare constructor leaves no arguments, and
         * preferencesXml then throws.
         */
        fun newInstance(preferencesRes: Int): PreferencesFragment {
            return PreferencesFragment().apply {
                val args = Bundle()
                args.putInt(ARG_PREFERENCES_RES, preferencesRes)
                arguments = args
            }
        }
    }
}
