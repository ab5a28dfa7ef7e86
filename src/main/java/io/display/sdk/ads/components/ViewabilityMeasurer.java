/*
 * Polls how much of a view is on screen, on a Handler every delayMillis, and tells the listener
 * only when the rounded percentage changes. track starts a tick that reschedules itself.
 * stopTracking sets a flag that ends the loop at the next tick, and that flag is never cleared.
 */
package io.display.sdk.ads.components;

import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public class ViewabilityMeasurer {

    public static abstract class OnViewabilityChangeListener {
        public abstract void onViewabilityChange(int visibilityPercents);
    }

    public long delayMillis;
    public boolean stopped = false;
    public OnViewabilityChangeListener listener = null;
    public int viewablePercent = 0;

    public ViewabilityMeasurer(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void setOnViewabilityChangeListener(OnViewabilityChangeListener listener) {
        this.listener = listener;
    }

    public void track(final View view) {
        // The Handler binds to the calling thread's Looper, so track must be called on a thread
        // that has one, and every tick runs on that thread.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }

                float viewablePercent = 0;
                Rect viewVisibleRect = new Rect();

                boolean hasVisibleRect = view.getGlobalVisibleRect(viewVisibleRect);
                // The view counts as on screen only when the top of its global visible rect
                // differs from its top within the parent.
                boolean isOnScreen = viewVisibleRect.top != view.getTop();

                boolean isViewable = hasVisibleRect && isOnScreen;

                if (isViewable) {
                    // Gives the visible share of the view's height. For example, a visible rect 50
                    // pixels high on a 200-pixel view gives 25.
                    viewablePercent = (viewVisibleRect.height() / (float)view.getHeight()) * 100;
                }

                // Hidden ticks count as 0 percent, so a drop to zero is reported like any other
                // change.
                if (Math.round(viewablePercent) != ViewabilityMeasurer.this.viewablePercent) {
                    ViewabilityMeasurer.this.viewablePercent = Math.round(viewablePercent);
                    Log.d("io.display.sdk.ads", String.valueOf(ViewabilityMeasurer.this.viewablePercent) + "% viewable");

                    //call users listener
                    if (listener != null) {
                        listener.onViewabilityChange(ViewabilityMeasurer.this.viewablePercent);
                    }
                }

                // Rescheduling comes after the stopped check at the top, so once stopped, no
                // further tick is queued.
                handler.postDelayed(this, delayMillis);
            }
        };

        handler.postDelayed(runnable, delayMillis);
    }

    public void stopTracking() {
        stopped = true;
    }
}
