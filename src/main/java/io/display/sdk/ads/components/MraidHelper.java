/*
 * Static device and permission checks that back the answers of the MRAID supports() call. The
 * storage and location checks return false instead of throwing when the permission or storage
 * query fails, logging under the "io.display.sdk.mraid" tag. Intent resolution and the view-tree
 * walk for inline video run without that guard.
 */
package io.display.sdk.ads.components;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

import java.util.List;

public class MraidHelper {

    public static boolean isCalendarAvailable(Context context) {
        // Asks whether any activity accepts inserting a calendar event item; with no such app this
        // is false.
        Intent calendarIntent = new Intent(Intent.ACTION_INSERT)
                .setType("vnd.android.cursor.item/event");
        return canHandleIntent(context, calendarIntent);
    }

    public static boolean isStorePictureSupported(Context context) {
        try {
            // Both conditions are needed: storage mounted and the write permission granted.
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } catch (Exception ex) {
            Log.e("io.display.sdk.mraid", ex.getLocalizedMessage(), ex);
        }
        return false;
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                0);
        // True when at least one activity resolves; flags 0 adds no extra match filtering.
        return !list.isEmpty();
    }

    public static boolean isGPSLocationAccessAvailable(Context context) {
        try {
            return
                    PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        } catch (Exception ex) {
            Log.e("io.display.sdk.mraid", ex.getLocalizedMessage(), ex);
        }
        return false;
    }

    public static boolean isInlineVideoAvailable(Activity activity, View sourceView) {

        // Every view up to the root must be hardware accelerated without a software layer,
        // and the window itself must have hardware acceleration enabled.
        while (sourceView.isHardwareAccelerated() && !bitMaskContainsFlag(sourceView.getLayerType(), View.LAYER_TYPE_SOFTWARE)) {
            // A parent that is not a View means the root of the view tree has been reached.
            if (!(sourceView.getParent() instanceof View)) {
                Window window = activity.getWindow();
                if (window == null) {
                    return false;
                }

                // The decision is made at the root, so every view on the path must have passed the
                // loop test.
                return bitMaskContainsFlag(window.getAttributes().flags, 0x1000000);
            }
            sourceView = (View) sourceView.getParent();
        }
        // Reached as soon as any view on the path fails, e.g. a parent with a software layer.
        return false;
    }

    public static boolean bitMaskContainsFlag(int bitMask, int flagToTest) {
        // Any shared bit counts: bitMask 0x1000400 with flag 0x1000000 gives true, and a flag of 0
        // always gives false.
        return (bitMask & flagToTest) != 0;
    }
}
