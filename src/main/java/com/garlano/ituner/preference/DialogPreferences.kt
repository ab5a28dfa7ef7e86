/*
 * Defines preference types that keep their value in a field and persist it through a setter, plus
 * the dialog fragments that edit them. Each fragment's newInstance stores the preference key
 * through withKey, and the base PreferenceDialogFragmentCompat resolves `preference` from that
 * key. onCreateDialogView then builds a widget seeded from the preference. When the dialog closes
 * with the positive button, onDialogClosed asks callChangeListener first and only then assigns the
 * new value, and that assignment persists it and refreshes the row.
 */
package com.garlano.ituner.preference

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.TimePicker
import androidx.core.os.bundleOf
import androidx.preference.DialogPreference
import androidx.preference.ListPreference
import androidx.preference.ListPreferenceDialogFragmentCompat
import androidx.preference.PreferenceDialogFragmentCompat
import com.garlano.itunerlib.R

/*
 * The settings screen's own preference types and the dialogs that edit them. Every dialog gets the
 * preference key in its arguments under "key", where PreferenceDialogFragmentCompat looks it up.
 */

private const val ARG_KEY = "key"

/**
 * Replaces the whole arguments bundle, so any other argument has to be added after this call, as
 * the expandable list dialog does with "icon".
 */
private fun <T : PreferenceDialogFragmentCompat> T.withKey(key: String): T =
    apply { arguments = bundleOf(ARG_KEY to key) }

/** A list whose entries also carry an image URL and a group title (e.g. favourites, recents). */
class ExpandableListPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListPreference(context, attrs) {
    /**
     * Starts as an empty array rather than null, so readers need no null check on the array
     * itself, although its items may be null.
     */
    var entryImages: Array<CharSequence?> = emptyArray()
    var entryGroups: Array<CharSequence?> = emptyArray()
}

/** Single choice among the entries of an [ExpandableListPreference]. */
class ExpandableListPreferenceDialogFragmentCompat : ListPreferenceDialogFragmentCompat() {
    companion object {
        /**
         * withKey runs first because it replaces the arguments; "icon" is then put into that same
         * bundle, which exists by then, so the safe call always writes it.
         */
        @JvmStatic
        fun newInstance(key: String, iconRes: Int) =
            ExpandableListPreferenceDialogFragmentCompat().withKey(key).apply { arguments?.putInt("icon", iconRes) }
    }
}

/** A list whose entries carry an image URL (e.g. a country flag). */
class ImageListPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListPreference(context, attrs) {
    /**
     * Empty until assigned, never null; its items may be null.
     */
    var entryImages: Array<CharSequence?> = emptyArray()
}

/**
 * Dialog for an ImageListPreference; its arguments carry only the key.
 */
class ImageListPreferenceDialogFragmentCompat : ListPreferenceDialogFragmentCompat() {
    companion object {
        @JvmStatic
        fun newInstance(key: String) = ImageListPreferenceDialogFragmentCompat().withKey(key)
    }
}

/** A whole number stored as an int preference. */
class NumberPickerPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    DialogPreference(context, attrs) {

    /**
     * Every assignment, including the one from onSetInitialValue, writes the int to storage and
     * calls notifyChanged so the preference row redraws.
     */
    var value: Int = 0
        set(value) {
            field = value
            persistInt(value)
            notifyChanged()
        }

    /**
     * Reads the default declared in XML as an int, with 0 as the fallback.
     */
    override fun onGetDefaultValue(a: TypedArray, index: Int): Any = a.getInt(index, 0)

    override fun onSetInitialValue(defaultValue: Any?) {
        // A stored int wins over the default. A default that is null or not an Int counts as 0, so
        // when nothing is stored and there is no default the value becomes 0.
        value = getPersistedInt(defaultValue as? Int ?: 0)
    }
}

class NumberPickerPreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat() {
    /**
     * Assigned in onCreateDialogView, which runs when the dialog is built and so before
     * onDialogClosed reads it.
     */
    private lateinit var picker: NumberPicker

    override fun onCreateDialogView(context: Context): View = NumberPicker(context).also {
        picker = it
        // The picker offers only the range 1 to 100.
        it.minValue = 1
        it.maxValue = 100
        it.value = (preference as NumberPickerPreference).value
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (!positiveResult) return
        // Clearing focus commits a number still being typed in the picker's text field, so
        // picker.value below includes it.
        picker.clearFocus()
        val pref = preference as NumberPickerPreference
        // A listener that returns false vetoes the change: nothing is persisted and the old value
        // stays.
        if (pref.callChangeListener(picker.value)) pref.value = picker.value
    }

    companion object {
        @JvmStatic
        fun newInstance(key: String) = NumberPickerPreferenceDialogFragmentCompat().withKey(key)
    }
}

/** A time of day stored as "HH:mm". */
class TimePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    DialogPreference(context, attrs) {

    /**
     * Uses the same setter pattern as NumberPickerPreference.value. The string is not checked, so
     * the static getters below must cope with any text.
     */
    var time: String = DEFAULT_TIME
        set(value) {
            field = value
            persistString(value)
            notifyChanged()
        }

    /**
     * Null when the XML declares no default; onSetInitialValue then falls back to "00:00".
     */
    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? = a.getString(index)

    override fun onSetInitialValue(defaultValue: Any?) {
        // Takes the stored string first, else the XML default, else "00:00".
        time = getPersistedString(defaultValue as? String ?: DEFAULT_TIME)
    }

    /**
     * getHour and getMinute parse leniently. " 9 : 5" gives 9 and 5, and "25:99" is clamped to 23
     * and 59. "7" gives hour 7 and minute 0, because substringAfter returns the "" fallback when
     * there is no colon, and "abc" gives 0 for both.
     */
    companion object {
        private const val DEFAULT_TIME = "00:00"

        /** Hour of "HH:mm"; 0 when it cannot be read. */
        @JvmStatic
        fun getHour(time: String): Int = time.substringBefore(':').trim().toIntOrNull()?.coerceIn(0, 23) ?: 0

        /** Minute of "HH:mm"; 0 when it cannot be read. */
        @JvmStatic
        fun getMinute(time: String): Int = time.substringAfter(':', "").trim().toIntOrNull()?.coerceIn(0, 59) ?: 0

        /**
         * Zero-pads both parts, so (7, 5) gives "07:05", which getHour and getMinute read back as
         * 7 and 5.
         */
        @JvmStatic
        fun format(hour: Int, minute: Int): String = String.format("%02d:%02d", hour, minute)
    }
}

class TimePreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat() {
    private lateinit var picker: TimePicker

    override fun onCreateDialogView(context: Context): View = TimePicker(context).also {
        picker = it
        val time = (preference as TimePreference).time
        // The 12- or 24-hour choice affects only how the picker displays the time; the stored text
        // is always 24-hour "HH:mm".
        it.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context))
        it.hour = TimePreference.getHour(time)
        it.minute = TimePreference.getMinute(time)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (!positiveResult) return
        val pref = preference as TimePreference
        // picker.hour is 0 to 23 in either display mode, so 9 PM is stored as "21:00".
        val value = TimePreference.format(picker.hour, picker.minute)
        // Same veto rule as the number dialog: a false from the listener leaves the stored time
        // unchanged.
        if (pref.callChangeListener(value)) pref.time = value
    }

    companion object {
        @JvmStatic
        fun newInstance(key: String) = TimePreferenceDialogFragmentCompat().withKey(key)
    }
}

/** Shows a web page in a dialog; the page is the preference's "url" extra. */
open class WebViewPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    DialogPreference(context, attrs) {
    /**
     * Read from the extras bundle on every access, and null when no "url" extra is set; the dialog
     * then loads nothing.
     */
    val url: String? get() = extras.getString("url")
}

/** The support page, whose dialog also offers to write to support. */
class SupportPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebViewPreference(context, attrs)

open class WebViewPreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateDialogView(context: Context): View {
        // Inflated with a null parent because the dialog attaches the returned view itself.
        val view = LayoutInflater.from(context).inflate(R.layout.webviewpreference_layout, null)
        val loading = view.findViewById<ProgressBar>(R.id.progress_bar)
        view.findViewById<WebView>(R.id.webview).apply {
            // The progress bar is hidden once a page finishes loading.
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    loading.visibility = View.GONE
                }
            }
            (preference as? WebViewPreference)?.url?.let { loadUrl(it) }
        }
        return view
    }

    /**
     * Nothing is stored here; the dialog only shows the page, so neither button changes any
     * setting.
     */
    override fun onDialogClosed(positiveResult: Boolean) = Unit

    companion object {
        fun newInstance(key: String): WebViewPreferenceDialogFragmentCompat =
            WebViewPreferenceDialogFragmentCompat().withKey(key)
    }
}
