/*
 * Renders an alarm row in a preference screen, with an on/off switch, a time label and seven
 * weekday toggles, and keeps them in step with shared preferences. Values are read from shared
 * preferences when the preference is attached. They are pushed into the views on each bind, and
 * saveData writes them back whenever the switch or a day toggle changes. The time is never written
 * here: tapping it hands its key to a PropertyClicked listener, and updateTimeWidget rereads the
 * stored time into the label.
 */
package com.tordato.countryradios.preference.alarm

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateFormat
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.ToggleButton
import androidx.annotation.StringRes
import androidx.core.content.edit
import androidx.core.view.children
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceViewHolder
import com.garlano.ituner.preference.TimePreference
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.PreferenceAlarmBinding
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Calendar
import java.util.LinkedList
import java.util.Locale

class AlarmPreference : Preference {

    private lateinit var binding: PreferenceAlarmBinding
    private lateinit var time: LocalTime
    /**
     * The French short style is 24-hour (14:30) and the US one is 12-hour with AM/PM (2:30 PM), so
     * the label follows the device clock setting.
     */
    private val formatter: DateTimeFormatter
    private var alarmEnabled: Boolean = false
    /**
     * Holds the selected days as Calendar day numbers in string form, from "1" for Sunday to "7"
     * for Saturday.
     */
    private var weekdays: MutableSet<String>
    /**
     * Is true only while onBindViewHolder runs, so saveData skips writes caused by restoring
     * widget states from stored values.
     */
    private var isBindingViewHolder = false
    private var timeClickedListener: PropertyClicked? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        layoutResource = R.layout.preference_alarm
        val is24h = DateFormat.is24HourFormat(context)
        formatter = DateTimeFormatter
            .ofLocalizedTime(FormatStyle.SHORT)
            .withLocale(if (is24h) Locale.FRENCH else Locale.US)
        weekdays = mutableSetOf()

    }

    /**
     * Stays false until the first onBindViewHolder, and setAlarmEnabled and updateTimeWidget
     * return early while it is false.
     */
    val isInitialized
        get() = this::binding.isInitialized

    fun saveData() {
        if (isBindingViewHolder) return
        val sharedPreferences: SharedPreferences = sharedPreferences ?: return
        sharedPreferences.edit {
            putBoolean(prefKey(R.string.pref_key_alarm), alarmEnabled)
            // toSet copies the mutable set, so later toggles do not change the instance handed to
            // the editor.
            putStringSet(prefKey(R.string.pref_key_alarm_days), weekdays.toSet())
        }
    }

    fun setTimeClickListener(listener: PropertyClicked) {
        timeClickedListener = listener
    }

    fun setAlarmEnabled(value: Boolean) {
        if (!isInitialized) return
        alarmEnabled = value
        binding.alarmOnOff.isChecked = alarmEnabled
        // Passes value, so the time and weekday widgets are enabled only while the alarm is on.
        updateIsEnabledDependencies(value)
        saveData()
    }

    fun updateTimeWidget() {

        if (!isInitialized) return
        val sharedPreferences = sharedPreferences ?: return
        // Falls back to "08:00" when no time is stored.
        time = parseFireTime(sharedPreferences.getString(prefKey(KEY_ALARM_TIME), "08:00"))
        bindTime()
    }

    /**
     * time is assigned in readSharedPreferences, so calling this before the preference is attached
     * throws.
     */
    fun getTime(): LocalTime = time

    fun getAlarmEnabled(): Boolean = alarmEnabled

    override fun onAttachedToHierarchy(preferenceManager: PreferenceManager) {
        super.onAttachedToHierarchy(preferenceManager)
        // Runs after super so that sharedPreferences is available; the !! inside throws if it is
        // not.
        readSharedPreferences()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        binding = PreferenceAlarmBinding.bind(holder.itemView)

        binding.alarmOnOff.setOnCheckedChangeListener { _, checked ->
            alarmEnabled = checked
            updateIsEnabledDependencies(checked)
            saveData()
        }

        // Is set after the switch listener is installed, because setting isChecked below can fire
        // that listener, and this flag stops it from saving.
        isBindingViewHolder = true
        initWeekdays()
        binding.alarmOnOff.isChecked = alarmEnabled
        updateIsEnabledDependencies(alarmEnabled)
        bindTime()
        bindWeekdays()
        binding.alarmTime.setOnClickListener { view ->
            val key = view.context.getString(KEY_ALARM_TIME)
            timeClickedListener?.onPropertyClicked(key)
        }
        // Installed after bindWeekdays, so restoring the stored days does not go through these
        // listeners.
        setWeekdayChangeListeners()

        isBindingViewHolder = false
    }

    private fun prefKey(@StringRes res: Int) =
        context.getString(res)

    private fun readSharedPreferences() {
        val sharedPreferences: SharedPreferences = sharedPreferences!!
        alarmEnabled = sharedPreferences.getBoolean(prefKey(R.string.pref_key_alarm), false)
        time = parseFireTime(sharedPreferences.getString(prefKey(KEY_ALARM_TIME), "08:00"))
        // A missing day set becomes an empty set, which leaves no day selected.
        weekdays = sharedPreferences.getStringSet(prefKey(R.string.pref_key_alarm_days), null)
            ?.toMutableSet() ?: mutableSetOf()
    }

    /**
     * A null string yields midnight; otherwise TimePreference extracts the hour and minute.
     */
    private fun parseFireTime(alarmTime: String?): LocalTime {
        if (alarmTime == null)
            return LocalTime.of(0, 0)
        return LocalTime.of(
            TimePreference.getHour(alarmTime),
            TimePreference.getMinute(alarmTime)
        )
    }

    /**
     * Callback for taps on the time label, which receives the resolved key string rather than the
     * resource id.
     */
    fun interface PropertyClicked {
        fun onPropertyClicked(prefKey: String)
    }

    /**
     * Disables the time label and every child of the weekday container when checked is false.
     */
    private fun updateIsEnabledDependencies(checked: Boolean) {
        binding.alarmTime.isEnabled = checked
        binding.weekdays.children.forEach {
            it.isEnabled = checked
        }

    }


    private fun initWeekdays() {

        val weekdayOrder =
            LinkedList<ToggleButton>(
                listOf(
                    binding.monday,
                    binding.tuesday,
                    binding.wednesday,
                    binding.thursday,
                    binding.friday,
                    binding.saturday,
                    binding.sunday
                )
            )
        // Calendar.SUNDAY is 1, so in such locales Sunday moves from the end of the row to the
        // front.
        if (Calendar.getInstance().firstDayOfWeek == 1) { // SUNDAY == 1
            weekdayOrder.removeLast()
            weekdayOrder.addFirst(binding.sunday)
        }

        // Removes the views and re-adds them in the chosen order, so the row matches the locale on
        // every bind.
        binding.weekdays.removeAllViews()
        for (weekday in weekdayOrder)
            binding.weekdays.addView(weekday)


        binding.apply {
            // Each label is the first two characters of the translated day name, so "Monday"
            // becomes "Mo".
            monday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_MONDAY).take(2))
            tuesday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_TUESDAY).take(2))
            wednesday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_WEDNESDAY).take(2))
            thursday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_THURSDAY).take(2))
            friday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_FRIDAY).take(2))
            saturday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_SATURDAY).take(2))
            sunday.setTextBoth(context.getString(R.string.TRANS_WEEKDAY_SUNDAY).take(2))
        }
    }

    /**
     * A ToggleButton shows textOn or textOff depending on its state, so both get the same label.
     */
    private fun ToggleButton.setTextBoth(text: String) {
        textOff = text;
        textOn = text
    }

    private fun bindTime() {
        binding.alarmTime.text = formatter.format(time)
    }

    private fun bindWeekdays() {

        // Strings in the stored set other than "1" to "7" are ignored.
        for (weekday in listOf("1", "2", "3", "4", "5", "6", "7")) {

            val checked = weekdays.contains(weekday)
            when (weekday) {
                "1" -> binding.sunday.isChecked = checked
                "2" -> binding.monday.isChecked = checked
                "3" -> binding.tuesday.isChecked = checked
                "4" -> binding.wednesday.isChecked = checked
                "5" -> binding.thursday.isChecked = checked
                "6" -> binding.friday.isChecked = checked
                "7" -> binding.saturday.isChecked = checked
            }
        }
    }

    private fun setWeekdayChangeListeners() {

        // Maps the toggled button back to its Calendar day string, and any other button maps to
        // null and is ignored.
        val weekdayCheckedListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
            val weekday: String? = when (button) {
                binding.sunday -> "1"
                binding.monday -> "2"
                binding.tuesday -> "3"
                binding.wednesday -> "4"
                binding.thursday -> "5"
                binding.friday -> "6"
                binding.saturday -> "7"
                else -> null
            }

            if (weekday != null) {
                if (isChecked)
                    weekdays.add(weekday)
                else
                    weekdays.remove(weekday)

                // Persists each toggle at once, except during a bind.
                saveData()
            }
        }

        binding.monday.setOnCheckedChangeListener(weekdayCheckedListener)
        binding.tuesday.setOnCheckedChangeListener(weekdayCheckedListener)
        binding.wednesday.setOnCheckedChangeListener(weekdayCheckedListener)
        binding.thursday.setOnCheckedChangeListener(weekdayCheckedListener)
        binding.friday.setOnCheckedChangeListener(weekdayCheckedListener)
        binding.saturday.setOnCheckedChangeListener(weekdayCheckedListener)
        binding.sunday.setOnCheckedChangeListener(weekdayCheckedListener)
    }
}
