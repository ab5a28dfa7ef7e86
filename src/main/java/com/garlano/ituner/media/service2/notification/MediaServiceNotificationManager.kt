/*
 * Builds the media-style notification the playback service shows, and creates its low-importance
 * channel when the manager is constructed. getNotification fills the title and subtitle from the
 * playable, a fixed large icon, a stop intent for swipe-dismiss and the cancel button, and one
 * play-or-pause button chosen from the playback state. That button's index is listed for the
 * compact view, and the style is tied to the session token. The app's launch activity becomes the
 * tap action when the package has one.
 */
package com.garlano.ituner.media.service2.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceDisplayPlayable
import com.garlano.itunerlib.R

import timber.log.Timber

class MediaServiceNotificationManager(private val context: Service, private val sessionToken: MediaSessionCompat.Token) {

	/**
	 * Exposed so ForegroundNotificationHelper can post and cancel by id directly.
	 */
	val notificationManager: NotificationManager
		= context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

	/**
	 * Created once per manager and reused for every notification; each wraps a media-button
	 * PendingIntent for its playback action.
	 */
	private val actionPlay: NotificationCompat.Action = NotificationCompat.Action(
		R.drawable.ic_media_play_dark,
		context.getString(R.string.content_description_player_play),
		MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY))
	private val actionPause: NotificationCompat.Action = NotificationCompat.Action(
		R.drawable.ic_media_pause_dark,
		context.getString(R.string.content_description_player_pause),
		MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE))

	fun getNotification(state: PlaybackStateCompat, info: MediaServiceDisplayPlayable): Notification = buildNotification(state, info).build()

	private fun buildNotification(state: PlaybackStateCompat, mediaItem: MediaServiceDisplayPlayable): NotificationCompat.Builder {
		// CHANNEL_ID must match the channel that createChannel registers during init.
		val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
		notificationBuilder.setContentTitle(mediaItem.title)
			.setContentText(mediaItem.subtitle)
			.setLargeIcon(BitmapFactory.decodeResource(context.resources, NOTIFICATION_BITMAP_DEFAULT))
			.setDeleteIntent(getKillIntent(context))
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
		// Buttons are added before the style because the returned indices refer to actions already
		// on the builder.
		applyMediaStyleToNotification(notificationBuilder, applyVariableActionButtons(notificationBuilder, state))
		return notificationBuilder
	}

	private fun applyVariableActionButtons(notificationBuilder: NotificationCompat.Builder, state: PlaybackStateCompat): IntArray {
		// Collects indices of actions shown in compact view; with exactly one action added, the
		// result is always [0].
		val plusCompat = mutableListOf<Int>()
		var actionCount = 0

		// Play / Pause are mutually exclusive, so only one can be added
		notificationBuilder.addAction(if (PlaybackStateUtils.isLoadingOrPlaying(state)) actionPause else actionPlay)
		// Index 0 is the play/pause action just added; actionCount would hold the next index if
		// more actions followed.
		plusCompat.add(actionCount)
		actionCount++

		return plusCompat.toIntArray()
	}

	private fun applyMediaStyleToNotification(notificationBuilder: NotificationCompat.Builder, compactViewActions: IntArray) {
		// also, not apply: the style has a Java member named apply that would be picked instead.
		val mediaStyle = MediaStyle().also {
			it.setMediaSession(sessionToken)
			// The spread passes the IntArray as varargs, so [0] shows the play/pause button in the
			// collapsed view.
			it.setShowActionsInCompactView(*compactViewActions)
			it.setShowCancelButton(true)
			it.setCancelButtonIntent(getKillIntent(context))
		}
		notificationBuilder
			.setStyle(mediaStyle)
			.setSmallIcon(R.drawable.ic_status)
		// Skipped when the package has no launcher activity, leaving the notification with no tap
		// action.
		getLaunchIntent()?.let { notificationBuilder.setContentIntent(it) }
	}

	private fun getKillIntent(context: Context): PendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)

	private fun getLaunchIntent(): PendingIntent? {
		val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null

		// Reuse the activity if it is already at the top of the stack
		launchIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

		// The fixed request code 501 makes every call address the same PendingIntent, and
		// FLAG_UPDATE_CURRENT replaces its extras; FLAG_IMMUTABLE keeps the receiving side from
		// altering the intent.
		return PendingIntent.getActivity(context, CONTENT_INTENT_REQUEST_CODE, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
	}

	/** API >= 26 Require a NotificationChannel  */
	private fun createChannel() {
		// An app cannot change a channel's importance or sound settings once created, so an
		// existing channel is reused as is and edits below only reach installs where it does not
		// exist yet.
		if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
			// The user-visible name of the channel.
			val mName = "MediaSession"
			// The user-visible description of the channel.
			val mDescription = "MediaSession and MediaPlayer"

			// IMPORTANCE_LOW posts the notification without sound.
			val importance = NotificationManager.IMPORTANCE_LOW
			val mChannel = NotificationChannel(CHANNEL_ID, mName, importance)

			// Configure the notification channel.
			mChannel.description = mDescription
			mChannel.enableLights(true)
			// Sets the notification light color for notifications posted to this
			// channel, if the device supports this feature.
			mChannel.lightColor = Color.RED
			mChannel.enableVibration(true)
			// Values alternate wait and vibrate durations in milliseconds, starting with a 100 ms
			// wait.
			mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)

			notificationManager.createNotificationChannel(mChannel)
			Timber.d("createChannel: New channel created")
		} else {
			Timber.d("createChannel: Existing channel reused")
		}
	}

	/**
	 * Runs after the property initializers above, so notificationManager is already set when
	 * createChannel uses it.
	 */
	init {
		// API >= 26 Require a NotificationChannel
		createChannel()
	}

	companion object {
		/**
		 * Uses the text of Package.toString(), not the bare package name, followed by ".channel".
		 */
		private val CHANNEL_ID = MediaServiceNotificationManager::class.java.`package`!!.toString() + ".channel"
		private val NOTIFICATION_BITMAP_DEFAULT = R.mipmap.ic_launcher

		private const val CONTENT_INTENT_REQUEST_CODE = 501
	}
}
