/*
 * Stand-in for androidx.media3:media3-exoplayer-rtsp, which the registry does not serve. It has the one
 * member the player calls (RtspMediaSource.Factory). No RTSP client is built here: the source it makes
 * opens the URI over HTTP, so an rtsp:// stream fails to load and reaches the player's error path.
 */
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class RtspMediaSource {

    private RtspMediaSource() {
    }

    public static final class Factory implements MediaSource.Factory {
        private final ProgressiveMediaSource.Factory delegate =
                new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory());

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            // Passed on to the progressive source, so DRM settings take effect here; the library's
            // RTSP factory ignores this provider, as its sources do not support DRM.
            delegate.setDrmSessionManagerProvider(provider);
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            delegate.setLoadErrorHandlingPolicy(policy);
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_RTSP};
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            return delegate.createMediaSource(mediaItem);
        }
    }
}
