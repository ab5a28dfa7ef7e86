package com.garlano.mytunercustomplayer.exoplayer

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.metadata.icy.IcyInfo
import com.garlano.mytunercustomplayer.exoplayer.exceptions.UnsupportedStreamTypeException
import timber.log.Timber

fun buildMediaSourceFromUri(dataSourceURI: String): MediaSource {
    val defaultHttpDataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent(null)
        .setConnectTimeoutMs(DefaultHttpDataSource


            .DEFAULT_CONNECT_TIMEOUT_MILLIS)
        .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS)
        .setAllowCrossProtocolRedirects(true)
    val mediaURI = Uri.parse(dataSourceURI)
    // The query is stripped only for type inference, so a token or parameter cannot hide the
    // extension; the media item below still uses the full URI.
    val cleanMediaURI = mediaURI.buildUpon().clearQuery().build()
    val streamType =
        Util.inferContentType(cleanMediaURI)
    val errorHandlingPolicy = getErrorHandlingPolicy()
    // Each branch yields a factory so the error policy and media item are applied once after the
    // when; any type outside these five throws instead of guessing.
    return when (streamType) {
        C.TYPE_DASH -> {
            DashMediaSource.Factory(defaultHttpDataSourceFactory)
        }
        C.TYPE_SS -> {
            SsMediaSource.Factory(defaultHttpDataSourceFactory)
        }
        C.TYPE_HLS -> {
            HlsMediaSource.Factory(defaultHttpDataSourceFactory)
        }
        C.TYPE_RTSP -> {
            // RTSP brings its own transport, so the HTTP factory is not passed.
            RtspMediaSource.Factory()
        }
        C.TYPE_OTHER -> {
            ProgressiveMediaSource.Factory(defaultHttpDataSourceFactory)
        }
        else -> {
            throw UnsupportedStreamTypeException(streamType)
        }
    }.setLoadErrorHandlingPolicy(errorHandlingPolicy).createMediaSource(MediaItem.fromUri(dataSourceURI))
}

private fun getErrorHandlingPolicy(): LoadErrorHandlingPolicy {
    // Ten is the minimum loadable retry count, which gives live streams more retries on flaky
    // networks before the load fails.
    return DefaultLoadErrorHandlingPolicy(10)
}
fun getIcyMetadataString(metadata: Metadata): String {
    var icyTitle: String? = null
    // A later IcyInfo entry overwrites an earlier one, so the last title wins.
    for (i in 0 until metadata.length()) {


        when (val metadataEntry = metadata.get(i)) {

            is IcyInfo -> {
                icyTitle = metadataEntry.title
            }

            else -> {
                Timber.w("Unrecognized metadata format => ${metadataEntry.javaClass.name}")
            }
        }


    }
    // No IcyInfo entry, or one with a null title, yields an empty string rather than null.
    return icyTitle ?: ""

}
