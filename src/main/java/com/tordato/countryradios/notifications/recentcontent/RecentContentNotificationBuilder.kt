/*
 * Builds and posts a custom-layout notification that suggests four radio stations, and each
 * station slot opens the splash screen with a play deep link for that station. showNotification
 * creates the channel and makes one PendingIntent per station plus one for the general listen
 * button. It then fills the collapsed and expanded RemoteViews with the subtitle and titles, posts
 * the notification, and starts Picasso loads that later place the station images into the same
 * notification ID. All image loads share one tag, so a new showNotification or a
 * cancelNotification drops any load still pending.
 */
package com.tordato.countryradios.notifications.recentcontent

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.res.Resources
import android.widget.RemoteViews
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.garlano.ituner.media.service2.auto.CarModeUtils
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.countryradios.R
import com.tordato.countryradios.parsers.applinks.AppLinksParser
import com.tordato.countryradios.screens.splash.SplashActivity
import com.tordato.picasso.transformations.RoundedRectTransformation
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso

object RecentContentNotificationBuilder {
    /**
     * ID and CID identify the posted notification and its channel. The two base request codes keep
     * station and listen PendingIntents on distinct request codes.
     */
    object NotificationConfig {
        const val ID = 1110
        const val CID = "CID_SUGGESTIONS"
        const val IMAGE_TAG = "NOTIFICATION_SUGGESTIONS"
        const val BASE_REQUEST_CODE_LISTEN_ACTION: Int = 2184
        const val BASE_REQUEST_CODE_PLAY_ACTION: Int = 1894
    }

    fun showNotification(
        application: Application,
        applicationId: String,
        radio1: Radio,
        radio2: Radio,
        radio3: Radio,
        radio4: Radio
    ) {
        // No notification is posted at all while the device is in car UI mode.
        if (CarModeUtils.isCarUiMode(application)) return

        val nm = NotificationManagerCompat.from(application)
        val channel =
            NotificationChannelCompat.Builder(
                NotificationConfig.CID,
                NotificationManagerCompat.IMPORTANCE_DEFAULT
            )
                .setName(application.getString(R.string.TRANS_DRAWER_ROW_FAVORITES)).build()
        // Creating a channel whose ID already exists does not duplicate it, so calling this on
        // every show is harmless.
        nm.createNotificationChannel(channel)

        // Indices 1 to 4 give each station its own request code (1895 to 1898), so the four
        // PendingIntents never replace one another.
        val pi1 =
            createPendingIntent(application, 1, RecentContentType.Radio(radio1.id))
        val pi2 =
            createPendingIntent(application, 2, RecentContentType.Radio(radio2.id))
        val pi3 =
            createPendingIntent(application, 3, RecentContentType.Radio(radio3.id))
        val pi4 =
            createPendingIntent(
                application,
                4,
                RecentContentType.Radio(radio4.id)
            )

        // The collapsed and expanded layouts are separate RemoteViews, and each must be filled on
        // its own.
        val collapsedView = RemoteViews(
            application.packageName,
            R.layout.notification_playable_suggestions_collapsed
        )
        val expandedView =
            RemoteViews(
                application.packageName,
                R.layout.notification_playable_suggestions_expanded
            )
        val notification = NotificationCompat.Builder(application, NotificationConfig.CID)
            .setSmallIcon(R.drawable.ic_status)
            .setDefaults(Notification.DEFAULT_SOUND)
            .setLocalOnly(true)
            .setCustomContentView(collapsedView)
            .setCustomBigContentView(expandedView)
            .setAutoCancel(true)
            .setContentIntent(null)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

        val cornerRadius = application.resources
            .getDimension(R.dimen.notification_image_corner_radius)
        // Images are requested as squares a quarter of the system display width, so a 1080 px wide
        // display gives 270 × 270 px.
        val imageSize = getScreenWidthPx() / 4
        val picasso = Picasso.get()
        // Stops image loads still running from an earlier notification, so they cannot draw into
        // this one.
        picasso.cancelTag(NotificationConfig.IMAGE_TAG)

        // Known application IDs yield a station count for the description. Unknown IDs yield null,
        // and then no count is shown.
        val potentialStationsCount = getRadioStationsSubtitle(applicationId)
        val subtitle =
            if (potentialStationsCount != null) {
                application.getString(R.string.TRANS_MORE_THAN_RADIO_STATIONS, potentialStationsCount)
            } else {
                ""
            }

        val listenIntent = createPendingIntent(application)
        listOf(collapsedView, expandedView).forEach {
            it.setOnClickPendingIntent(R.id.app_listen, listenIntent)
            it.setTextViewText(R.id.app_description, subtitle)
        }

        val views = listOf(collapsedView, expandedView)
        // Play targets are wired on the expanded layout only. The collapsed layout gets the listen
        // button, titles and images.
        setPlayableClickEvents(expandedView, pi1, pi2, pi3, pi4)
        views.forEach { rv ->
            setPlayableMetadata(
                rv,
                notification,
                radio1,
                radio2,
                radio3,
                radio4,
                cornerRadius,
                imageSize
            )
        }

        // The notification is posted at once with its text. Each image arrives later, when Picasso
        // finishes its load and posts the notification again under the same ID.
        nm.notify(NotificationConfig.ID, notification)
        safeRunWithCrashReport {
        }
    }

    /**
     * Image loads are cancelled before the notification is removed, because a load that finished
     * afterwards would post the notification again through Picasso.
     */
    fun cancelNotification(context: Context) {
        Picasso.get().cancelTag(NotificationConfig.IMAGE_TAG)
        NotificationManagerCompat.from(context).cancel(NotificationConfig.ID)
    }

    /**
     * Runs the block and sends any thrown error to Crashlytics. A failure inside the reporting is
     * also caught, so nothing reaches the caller.
     */
    fun safeRunWithCrashReport(function: () -> Unit) {
        runCatching { function() }
            .onFailure {
                runCatching {
                    FirebaseCrashlytics.getInstance().recordException(it)
                }
            }
    }

    /**
     * Maps a known application ID to the station count shown in the subtitle, as a string used as
     * the format argument. Any other ID returns null.
     */
    fun getRadioStationsSubtitle(applicationId: String) = when (applicationId) {
        "com.tordato.radios.pl" -> "700"
        "com.tordato.radios.dk" -> "200"
        "com.tordato.radios.gb" -> "2500"
        "com.tordato.radios.cl" -> "1000"
        "com.tordato.radios.ma" -> "80"
        "com.tordato.radios.nz" -> "200"
        "com.tordato.radios.pe" -> "1000"
        "com.tordato.radios.sg" -> "30"
        "com.tordato.radios.tw" -> "100"
        "com.tordato.radios.nl" -> "1000"
        "com.tordato.radios.be" -> "500"
        "com.tordato.radios.co" -> "1000"
        "com.tordato.radios.ve" -> "300"
        "com.tordato.radios.ar" -> "1000"
        "com.tordato.radios.mx" -> "1500"
        "com.tordato.radios.br" -> "4000"
        "com.tordato.radios.arabic" -> "500"
        "com.tordato.radios.ca" -> "1500"
        "com.tordato.radios.za" -> "200"
        "com.tordato.radios.au" -> "800"
        "com.tordato.radios.th" -> "200"
        "com.tordato.radios.in" -> "500"
        "com.tordato.radios.ng" -> "150"
        "com.tordato.radios.id" -> "500"
        "com.tordato.radios.jp" -> "200"
        "com.tordato.radios.ph" -> "500"
        "com.tordato.radios.kr" -> "100"
        "com.tordato.radios.my" -> "50"
        "com.tordato.radios.vn" -> "30"
        "com.tordato.radios.es" -> "2000"
        "com.tordato.radios.fr" -> "2400"
        "com.tordato.radios.it" -> "2000"
        "com.tordato.radios.de" -> "2700"
        "com.tordato.radios.at" -> "200"
        "com.tordato.radios.ch" -> "500"
        "com.tordato.radios.no" -> "200"
        "com.tordato.radios.fi" -> "100"
        "com.tordato.radios.se" -> "250"
        "com.tordato.radios.tr" -> "800"
        "com.tordato.radios.egypt" -> "100"
        "com.tordato.radios.gt" -> "500"
        "radios.de.costa.rica.gratis" -> "200"
        "radios.de.uruguay.gratis" -> "200"
        "radios.de.honduras.gratis" -> "150"
        "radios.de.bolivia.gratis" -> "200"
        "radios.de.ecuador.gratis" -> "400"
        "radios.de.el.salvador.fm.gratis" -> "200"
        "radios.de.nicaragua.gratis" -> "100"
        "radio.online.portugal" -> "500"
        "radio.fm.online" -> "50000"
        "radio.usa" -> "20000"
        "radio.bulgaria.play.online.free" -> "100"
        "radio.stanice.hrvatska.online.fm" -> "150"
        "radio.jamaica.fm.app.online" -> "50"
        "radio.kenya.fm.stations.online" -> "100"
        "emisoras.dominicanas.online.radio" -> "500"
        "com.tordato.radios.ua" -> "150"
        "radio.online.magyar.ingyenes" -> "200"
        "radio.greece.free.fm" -> "800"
        "radios.de.paraguay.am.fm" -> "150"
        "radio.puerto.rico.am.fm.online" -> "150"
        "radio.online.romania" -> "400"
        "czech.radio.online" -> "150"
        "radio.slovensko.sk.online.fm" -> "80"
        "radio.israel.fm" -> "200"
        "radio.saudi.arabia" -> "40"
        "radio.pakistan.all.stations.am.live.fm.online" -> "100"
        "radio.ghana.fm.online" -> "300"
        "radio.serbia" -> "150"
        "radio.fm.cuba.online" -> "75"
        "radio.panama.gratis" -> "100"
        "radio.player.ireland" -> "200"
        "radio.algerie.gratuite" -> "80"
        else -> null
    }

    /**
     * Builds the activity PendingIntent for one station slot. The content type becomes a play URI,
     * and the request code is the play base plus index, so index 3 gives 1897.
     */
    fun getDeeplinkIntent(
        application: Application,
        contentType: RecentContentType,
        index: Int,
        flags: Int
    ): PendingIntent {
        // This when is an expression over a sealed interface, so a new RecentContentType subtype
        // will not compile until it gets a branch here.
        val uri = when (contentType) {
            is RecentContentType.Radio -> AppLinksParser.playRadioUri(contentType.radioId)
        }
        return PendingIntent.getActivity(
            application,
            NotificationConfig.BASE_REQUEST_CODE_PLAY_ACTION + index,
            SplashActivity.launchIntentFromSuggestionsPlayable(application, uri, index),
            flags
        )
    }

    /**
     * This is the per-station overload. FLAG_UPDATE_CURRENT keeps an existing PendingIntent with
     * the same request code but replaces its extras, so a new station in a slot takes effect.
     * FLAG_IMMUTABLE prevents the receiving side from changing the intent.
     */
    fun createPendingIntent(
        application: Application,
        index: Int,
        contentType: RecentContentType
    ): PendingIntent {
        return getDeeplinkIntent(
            application,
            contentType,
            index,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * This is the overload for the general listen button. Its fixed request code 2184 lies outside
     * the 1895 to 1898 range used by the station slots, so it never replaces one of them.
     */
    fun createPendingIntent(application: Application): PendingIntent {
        return PendingIntent.getActivity(
            application,
            NotificationConfig.BASE_REQUEST_CODE_LISTEN_ACTION,
            SplashActivity.launchIntentFromSuggestionsListen(application),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Binds each play PendingIntent to its action view. It is called only for the expanded layout.
     */
    fun setPlayableClickEvents(
        expandedView: RemoteViews,
        pi1: PendingIntent,
        pi2: PendingIntent,
        pi3: PendingIntent,
        pi4: PendingIntent
    ) {
        expandedView.setOnClickPendingIntent(R.id.action_play_1, pi1)
        expandedView.setOnClickPendingIntent(R.id.action_play_2, pi2)
        expandedView.setOnClickPendingIntent(R.id.action_play_3, pi3)
        expandedView.setOnClickPendingIntent(R.id.action_play_4, pi4)
    }

    /**
     * Sets the four titles and starts up to four image loads for one layout. It runs once per
     * layout, so one notification can start up to eight loads.
     */
    fun setPlayableMetadata(
        rv: RemoteViews,
        notification: Notification,
        radio1: Playable,
        radio2: Playable,
        radio3: Playable,
        radio4: Playable,
        cornerRadius: Float,
        imageSize: Int
    ) {
        rv.setTextViewText(R.id.tv_play_1, radio1.title)
        rv.setTextViewText(R.id.tv_play_2, radio2.title)
        rv.setTextViewText(R.id.tv_play_3, radio3.title)
        rv.setTextViewText(R.id.tv_play_4, radio4.title)

        loadRemoteImage(rv, R.id.iv_play_1, radio1.getImageURL(), notification, cornerRadius, imageSize)
        loadRemoteImage(rv, R.id.iv_play_2, radio2.getImageURL(), notification, cornerRadius, imageSize)
        loadRemoteImage(rv, R.id.iv_play_3, radio3.getImageURL(), notification, cornerRadius, imageSize)
        loadRemoteImage(rv, R.id.iv_play_4, radio4.getImageURL(), notification, cornerRadius, imageSize)
    }

    /**
     * Empty URLs are skipped, and that image view keeps what the layout defines. Otherwise the
     * image is resized to an imageSize square, passed through RoundedRectTransformation with
     * cornerRadius, tagged for bulk cancel, and delivered into viewId of the notification posted
     * under ID.
     */
    fun loadRemoteImage(
        rv: RemoteViews,
        viewId: Int,
        imageUrl: String,
        notification: Notification,
        cornerRadius: Float,
        imageSize: Int
    ) {
        if (imageUrl.isNotEmpty()) {
            Picasso.get()
                .load(imageUrl)
                .resize(imageSize, imageSize)
                .transform(RoundedRectTransformation(cornerRadius))
                .tag(NotificationConfig.IMAGE_TAG)
                .into(rv, viewId, NotificationConfig.ID, notification)
        }
    }

    /**
     * Uses the system Resources, so the width reflects the whole display rather than any app-level
     * configuration override.
     */
    fun getScreenWidthPx(): Int = Resources.getSystem().displayMetrics.widthPixels
}
