/*
 * Shows an alarm screen over the lock screen that lets the user dismiss, snooze or keep listening
 * to what the alarm plays. On start it connects to the media browser service, and on stop it
 * disconnects. A listener held through a weak reference reacts to the connection and to playback
 * and metadata changes by refreshing the title, subtitle and artwork. When the connection comes
 * up, the separate alarm service is stopped. The views fall back to a placeholder whenever no
 * controller or no playable metadata is available.
 */
package com.garlano.ituner.application.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.garlano.ituner.media.service2.AlarmService
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.utils.AlarmScheduler
import com.garlano.itunerlib.R
import com.garlano.itunerlib.databinding.ActivityAlarmBinding
import com.tordato.picasso.transformations.BlurTransformation
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

import timber.log.Timber

class AlarmActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAlarmBinding
    private lateinit var mediaBrowserConnection: MyMediaBrowserConnection

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAlarmBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // These flags let the window appear above the lock screen, dismiss a non-secure keyguard,
        // turn the display on and keep it on while the alarm is visible.
        val flags = (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)

        window.addFlags(flags)

        // Setup the alarm buttons
        configureButtons()

        // Create the connection used
        val sessionListener = MediaSessionListener(WeakReference(this@AlarmActivity))
        // One listener object receives both connection events and data events, so every refresh
        // path ends in updateViews.
        mediaBrowserConnection = MyMediaBrowserConnection(this, MediaService2::class.java).apply {
            setConnectionListener(sessionListener)
            addMediaControllerListener(sessionListener)
        }
    }

    override fun onStart() {
        super.onStart()
        // This runs before connect, so the controller is usually still null here and the
        // placeholder shows until onConnected refreshes the views.
        updateViews()
        mediaBrowserConnection.connect()
    }

    override fun onStop() {
        super.onStop()
        mediaBrowserConnection.disconnect()
    }

    private fun finishActivityCompat() {
        finishAndRemoveTask()
    }

    private fun configureButtons() {
        binding.btnDismissAlarm.setOnClickListener {
            // With the null-checked calls, a press before the connection exists skips the stop and
            // still finishes the activity.
            mediaBrowserConnection.mediaController?.transportControls?.stop()
            this@AlarmActivity.finishActivityCompat()
        }
        binding.btnSnoozeAlarm.setOnClickListener {
            mediaBrowserConnection.mediaController?.transportControls?.stop()
            // Playback is stopped first, then AlarmScheduler schedules the snooze with this
            // activity as context, and then the task is closed.
            AlarmScheduler.snoozeAlarm(this@AlarmActivity)
            this@AlarmActivity.finishActivityCompat()
        }
        binding.btnKeepPlaying.setOnClickListener {
            // Playback is not stopped here: the activity finishes and the app's launch intent is
            // started from the application context, and any failure is only logged.
            finish()
            try {
                val intent = packageManager.getLaunchIntentForPackage(packageName)
                if (intent != null) {
                    applicationContext.startActivity(intent)
                }
            } catch (ex: Throwable) {
                Timber.e(ex, "Unexpected error while relaunching app")
            }
        }
    }

    private fun updateViews() {
        val mediaController = mediaBrowserConnection.mediaController

        if (mediaController == null) {
            showEmptyPlaceholder()
            return
        }

        val playable = MediaMetadataUtils.fromMetadataToPlayable(mediaController.metadata)
        if (playable == null) {
            showEmptyPlaceholder()
            return
        }

        // Artwork order is album cover first, then the playable's own artwork, else null. For
        // example, an empty album cover with a non-empty artwork URL picks the artwork.
        val albumCoverUrl = playable.metadata?.albumCoverUrl ?: ""
        val playablewrapperArtUrl = playable.artworkUrl

        val coverUrl = when {
            albumCoverUrl.isNotEmpty() -> albumCoverUrl
            playablewrapperArtUrl.isNotEmpty() -> playablewrapperArtUrl
            else -> null
        }

        showPlayableData(
            playable.title,
            playable.metadata?.displayString?.takeIf { it.isNotEmpty() } ?: playable.subtitle,
            coverUrl
        )
    }

    private fun showEmptyPlaceholder() {
        val defaultText = getString(
            R.string.TRANS_WELCOME_COUNTRY_RADIOS,
            getString(R.string.app_name)
        )

        binding.tvTitle.text = defaultText
        binding.tvSubtitle.text = ""
        binding.ivIcon.setImageResource(R.drawable.mytuner_vec_placeholder_stations)
    }

    private fun showPlayableData(title: CharSequence?, subtitle: CharSequence?, imageUrl: String?) {
        // Artwork
        if (imageUrl?.isNotEmpty() == true) {
            Picasso.get()
                .load(imageUrl)
                .into(binding.ivIcon)

            Picasso.get()
                .load(imageUrl)
                .transform(BlurTransformation(binding.ivSpBlurredBg.width, binding.ivSpBlurredBg.height, 10))
                .into(binding.ivSpBlurredBg)
        } else {
            binding.ivIcon.setImageResource(R.drawable.mytuner_vec_placeholder_stations)
        }

        // Texts
        binding.tvTitle.text = title ?: ""
        binding.tvSubtitle.text = subtitle ?: ""
    }

    class MediaSessionListener(val owner: WeakReference<AlarmActivity>)
        : MyMediaBrowserConnection.ConnectionListener,
        MyMediaBrowserConnection.DataListener {
        /** ConnectionListener methods **/

        override fun onConnected(controller: MediaControllerCompat) {
            // The weak reference keeps the listener from holding the activity, so events that
            // arrive after it is collected are ignored.
            val activity = owner.get() ?: return
            Timber.d("onConnected()")
            // The alarm service is stopped as soon as the media connection exists, and then the
            // views are refreshed from the new controller.
            activity.stopService(Intent(activity, AlarmService::class.java))
            activity.updateViews()
        }

        override fun onDisconnected() {
            owner.get() ?: return
            Timber.d("onDisconnected()")
        }

        /** DataListener methods **/

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // Any playback or metadata change redraws the screen from the controller's current
            // metadata, and the passed state is not used.
            owner.get()?.updateViews()
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            owner.get()?.updateViews()
        }
    }
}
