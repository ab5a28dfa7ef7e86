package io.display.sdk;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size of the device in pixels, read once at init.
 */
public class DeviceDescriptor {
    public int pxWidth;
    public int pxHeight;

    public DeviceDescriptor(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        pxWidth = metrics.widthPixels;
        pxHeight = metrics.heightPixels;
    }

    public int getPxWidth() {
        return pxWidth;
    }

    public int getPxHeight() {
        return pxHeight;
    }
}
