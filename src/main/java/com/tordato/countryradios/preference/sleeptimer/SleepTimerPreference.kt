/*
 * Draws a sleep-timer row in a preference screen with the duration, a play/pause button and, while
 * running, the clock time it will stop. Its state is the duration in minutes (default 15) and a
 * start timestamp, both read from shared preferences on attach, and a nonzero timestamp means the
 * timer is active. Binding a view holder creates the view binding and draws that state. The
 * play/pause button toggles the state, persists only the start timestamp and reports start or stop
 * to the listener. Duration clicks are forwarded for an outside dialog to edit, after which
 * updateDurationWidget re-reads the stored minutes.
 */
package com.tordato.countryradios.preference.sleeptimer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.StringRes
import androidx.annotation.VisibleForTesting
import androidx.core.content.edit
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceViewHolder
import com.garlano.ituner.utils.Utils
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.PreferenceSleepTimerBinding
import java.text.DateFormat
import java.util.Date

class SleepTimerPreference(context: Context, attrs: AttributeSet): Preference(context, attrs) {

    /**
     * Callbacks for the screen's owner: onDurationClicked receives the duration key and the
     * current minutes, and onTimerStarted receives the start and end times in epoch milliseconds.
     */
    interface PropertyClicked {
        fun onDurationClicked(key: String, currentValue: Int)
        fun onTimerStarted(startedAtTimestamp: Long, endingAtTimestamp: Long)
        fun onTimerStopped()
    }

    private lateinit var binding: PreferenceSleepTimerBinding

    private var listener: PropertyClicked? = null
    /**
     * True only while onBindViewHolder runs; saveData returns early while it is set.
     */
    private var isBindingViewHolder: Boolean = false

    private var sleepTimerMinutes: Int = 0
    private var startedTimestamp: Long = 0
    private var isTimerActive: Boolean = false

    private fun prefKey(@StringRes key: Int): String {
        return context.getString(key)
    }

    private fun readSharedPreferences() {
        val prefs = sharedPreferences!!
        sleepTimerMinutes = prefs.getInt(prefKey(R.string.pref_key_sleep_timer_duration), 15)
        startedTimestamp = prefs.getLong(prefKey(KEY_SLEEP_TIMER_STARTED_TIMESTAMP), 0L)
        // A stored timestamp of 0, the default when the key is missing, means no timer is running.
        isTimerActive = startedTimestamp > 0L
    }

    fun setPropertyClickListener(listener: PropertyClicked?) {
        this.listener = listener
    }

    fun setTimerEnabled(enabled: Boolean) {
        // setTimerEnabled and the two update methods touch views, so they do nothing until the
        // first bind has created the binding.
        if(!isInitialized) return

        isTimerActive = enabled
        // Enabling records the current time as the start and disabling clears it, so the running
        // state is kept across a reload.
        startedTimestamp = if(enabled) timerTimestamp() else 0L
        onPlayPauseChanged()
        saveData()
    }

    fun updateDurationWidget() {
        if(!isInitialized) return

        val prefs = sharedPreferences ?: return
        sleepTimerMinutes = prefs.getInt(prefKey(KEY_SLEEP_TIMER_DURATION), 15)
        bindDuration()
    }

    fun updatePlayPauseWidget() {
        if(!isInitialized) return

        val prefs = sharedPreferences ?: return
        startedTimestamp = prefs.getLong(prefKey(KEY_SLEEP_TIMER_STARTED_TIMESTAMP), 0L)
        isTimerActive = startedTimestamp > 0L
        onPlayPauseChanged()
    }

    init {
        layoutResource = R.layout.preference_sleep_timer
    }

    override fun onAttachedToHierarchy(preferenceManager: PreferenceManager) {
        super.onAttachedToHierarchy(preferenceManager)
        readSharedPreferences()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        binding = PreferenceSleepTimerBinding.bind(holder.itemView)
        isBindingViewHolder = true

        bindDuration()
        updatePlayPauseVisibility()
        updateStopLabel()
        setClickListeners()

        isBindingViewHolder = false
    }

    private fun saveData() {
        if(isBindingViewHolder) return

        val prefs = sharedPreferences ?: return
        // Writes 0 whenever the timer is inactive so the next read sees it as stopped; the
        // duration is never written here.
        val timerStartedTimestamp = if(isTimerActive) startedTimestamp else 0L
        prefs.edit {
            putLong(
                prefKey(R.string.pref_key_sleep_timer_started_timestamp),
                timerStartedTimestamp
            )
        }
    }

    private val isInitialized: Boolean
        get() = ::binding.isInitialized

    @VisibleForTesting
    fun bindDuration() {
        // Minutes are multiplied by 60 before formatting, so 15 becomes 900.
        val timerDuration = Utils.makeDurationMinutesString(sleepTimerMinutes * 60L)
        binding.sleepTimerDuration.text = timerDuration
    }

    @VisibleForTesting
    fun onPlayPauseChanged() {
        updatePlayPauseVisibility()
        updateStopLabel()
    }

    @VisibleForTesting
    fun updatePlayPauseVisibility() {
        binding.playPauseButton.apply {
            val iconResource = if(isTimerActive) R.drawable.mytuner_vec_pause
            else R.drawable.mytuner_vec_play
            setImageResource(iconResource)
        }
        // A disabled view ignores clicks, so the duration cannot be changed while the timer runs.
        binding.sleepTimerDuration.isEnabled = !isTimerActive
    }

    fun timerTimestamp(): Long = System.currentTimeMillis()

    @VisibleForTesting
    fun updateStopLabel() {
        if(!isTimerActive) {
            binding.stoppingAt.visibility = View.INVISIBLE
            return
        }
        // The end time is the start plus the minutes in milliseconds; with 15 minutes, the stop
        // time is 900,000 ms after the start.
        val time = startedTimestamp + sleepTimerMinutes * 60_000L
        val hrTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(time))

        binding.stoppingAt.apply {
            visibility = View.VISIBLE
            text = "Stopping at $hrTime"
        }
    }

    @VisibleForTesting
    fun setClickListeners() {
        binding.sleepTimerDuration.setOnClickListener { view ->
            listener?.onDurationClicked(view.context.getString(KEY_SLEEP_TIMER_DURATION), sleepTimerMinutes)
        }
        binding.playPauseButton.setOnClickListener {
            // Flipping the state sets a fresh start time or clears it, then redraws, saves and
            // notifies the listener, using the same end-time formula as updateStopLabel.
            isTimerActive = !isTimerActive
            startedTimestamp = if(isTimerActive) timerTimestamp() else 0L
            onPlayPauseChanged()
            saveData()

            if(isTimerActive) {
                val endingTimestamp = startedTimestamp + sleepTimerMinutes * 60_000L
                listener?.onTimerStarted(startedTimestamp, endingTimestamp)
            } else {
                listener?.onTimerStopped()
            }
        }
    }
}
