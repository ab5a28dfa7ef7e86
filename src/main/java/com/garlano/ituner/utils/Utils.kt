/*
 * Collects small helpers for an Android UI: time and duration formatting, toasts posted to the
 * main thread, share and buy-song intents, and an equalizer preset picker that saves its choice in
 * preferences and broadcasts an event. The helpers share no state; each uses only the Context and
 * values passed in.
 */
package com.garlano.ituner.utils

import android.content.Context
import android.content.Intent
import android.media.audiofx.Equalizer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.garlano.ituner.application.AppSettingsManager
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers

import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

object Utils {
    /**
     * Seconds since the Unix epoch; integer division drops the milliseconds, so 1999 ms gives 1.
     */
    @JvmStatic
    fun getCurrentTimeInSeconds(): Long = System.currentTimeMillis() / 1000

    /**
     * Each read builds a new Date for the current instant; passing it through a UK calendar leaves
     * that instant unchanged.
     */
    @JvmStatic
    val currentDate: Date
        get() {
            val today = Date()
            val c = GregorianCalendar(Locale.UK)
            c.time = today
            return c.time
        }

    fun showToast(context: Context, message: String) {
        // Empty messages show nothing. Posting to the main looper lets callers on any thread show
        // a toast.
        if (message.isEmpty()) return
        val handler = Handler(Looper.getMainLooper())
        handler.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }

    fun makeDurationMinutesString(secs: Long): String {
        val hour = secs / 3600
        val min = secs / 60
        // Positional arguments pick the values. Under an hour only the total minutes are shown, so
        // 125 s gives "2m". Otherwise hours and the minutes past the hour, padded to two digits,
        // are shown, so 3900 s gives "1h 05m".
        val format = if (secs < 3600) "%2\$dm" else "%1\$dh %3\$02dm"
        return String.format(format, hour, min, min % 60)
    }

    fun makeTimeString(secs: Long): String {
        val hour = secs / 3600
        val min = secs / 60
        val sec = secs % 60
        // Argument 4 is never referenced. Under an hour, 125 s gives "2:05". Otherwise 3725 s
        // gives hour 1, minute 62 % 60 = 2 and second 5, so "1:02:05". Locale.ROOT keeps the
        // digits ASCII.
        val format = if (secs < 3600) "%2\$d:%5\$02d" else "%1\$d:%3\$02d:%5\$02d"
        return String.format(Locale.ROOT, format, hour, min, min % 60, secs, sec)
    }

    @JvmStatic
    fun share(context: Context, appName: String, metaSourceTitle: String) {
        val subjectText = appName
        // The share text fills the resource template with the source title, app name and store
        // URL; the app name is also sent as the subject.
        val shareMessage = context
            .getString(
                R.string.TRANS_SHARE_TEXT_SOURCE_COUNTRY_RADIOS, metaSourceTitle, appName, AppSettingsManager.appStoreUrl
            )

        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subjectText)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
        sharingIntent.type = "text/plain"
        context.startActivity(sharingIntent)
    }

    fun buySong(context: Context, metadataString: String?, musicName: String?, musicArtist: String?) {
        // A non-empty metadata string wins and is URL-encoded into the buy-song template, and
        // runCatching swallows any failure there. That branch yields a non-null Result, so the
        // fallback runs only when the metadata is null or empty.
        metadataString?.takeIf { it.isNotEmpty() }?.let {
            runCatching {
                val url = context.getString(R.string.url_buy_song, Uri.encode(it))
                context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
            }
        } ?: run {
            // The fallback needs both name and artist and searches for them joined by a space; if
            // either is null, nothing opens.
            musicName?.let { name ->
                musicArtist?.let { artist ->
                    val url = context.getString(R.string.url_buy_song, Uri.encode("$name $artist"))
                    context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
                }
            }
        }
    }

    fun showEqualizerDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.TRANS_EQUALIZER))
        val items = ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice)
        // Row 0 is Off and preset i sits at row i + 1. This is why the saved value is the row
        // minus one and "-1" means off.
        items.add(context.getString(R.string.TRANS_EQUALIZER_OFF))
        // A throwaway Equalizer is created only to read the device's preset names, and it is
        // disabled once they are read.
        val tempEqualizer = Equalizer(0, 1)
        for (i in 0 until tempEqualizer.numberOfPresets) {
            items.add(tempEqualizer.getPresetName(i.toShort()))
        }
        tempEqualizer.enabled = false
        builder.setNegativeButton(android.R.string.ok) { dialog, which -> dialog.dismiss() }
        val applicationContext = context.applicationContext
        val current = PreferencesHelpers.getStringSetting(applicationContext, R.string.pref_key_eq, "-1")!!.toShort()
        // The saved preset plus one picks the checked row, so a saved "2" checks row 3. A choice
        // is saved at once and sends the preset-changed event; OK only closes the dialog.
        builder.setSingleChoiceItems(items, current.plus(1)) { dialog, item ->
            PreferencesHelpers.setStringSetting(applicationContext, R.string.pref_key_eq, "" + (item - 1))
            EventsHelper.sendEvent(context, "com.garlano.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED")
        }
        builder.show()
    }
}
