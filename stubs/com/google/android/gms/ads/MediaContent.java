// Stand-in for Google Mobile Ads: MediaContent of a native ad (the stand-in serves no video).
package com.google.android.gms.ads;

public class MediaContent {
    private final VideoController videoController = new VideoController();

    public VideoController getVideoController() { return videoController; }
    public boolean hasVideoContent() { return videoController.hasVideoContent(); }
    /**
     * A fixed 1.91 here; the real MediaContent reports the loaded media's aspect ratio.
     */
    public float getAspectRatio() { return 1.91f; }
}
