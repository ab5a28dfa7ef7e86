// Stand-in for Google Mobile Ads: VideoController (the stand-in serves no video).
package com.google.android.gms.ads;

public class VideoController {
    /**
     * Always false here; the real controller reports whether the ad has video.
     */
    public boolean hasVideoContent() { return false; }
}
