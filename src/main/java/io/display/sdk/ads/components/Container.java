/*
 * Holds one ad view and builds a black full-screen RelativeLayout around it. setView and
 * setCloseButton only store values, and render reads them, so both must be called before render.
 * render centres the view and, when a close action was given, adds a close button at the top
 * right. The button stays invisible until the main-thread handler shows it closeButtonDelay
 * milliseconds later. removeReferences cancels that pending reveal, empties the layout and drops
 * the view and button.
 */
package io.display.sdk.ads.components;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Full-screen layout that centres an ad's view and, when asked, shows a close button after a
 * delay.
 */
public class Container {
    public Context context;
    public View containedView;
    public RelativeLayout layout;
    public TextView closeButton;
    /**
     * Delay in milliseconds before the close button appears. At 0 the button shows on the main
     * looper's next turn after render.
     */
    public int closeButtonDelay;
    public Runnable onClose;
    public Handler handler = new Handler(Looper.getMainLooper());

    public Container(Context context) {
        this.context = context;
    }

    public void setView(View view) {
        containedView = view;
    }

    public View getContainedView() {
        return containedView;
    }

    public RelativeLayout getLayout() {
        return layout;
    }

    public View getCloseButtonContainedView() {
        return closeButton;
    }

    public void setCloseButton(int delayMillis, Runnable onClose) {
        this.closeButtonDelay = delayMillis;
        this.onClose = onClose;
    }

    /**
     * Builds the layout anew around the contained view, moving that view out of any earlier parent.
     */
    public void render() {
        // The layout is created once and reused, and it is emptied on every render, so calling
        // render again does not stack duplicate children.
        if (layout == null) layout = new RelativeLayout(context);
        layout.removeAllViews();
        layout.setBackgroundColor(Color.BLACK);
        if (containedView != null) {
            // A view may have only one parent, and addView throws if the view still has one. A
            // view moved from an earlier layout must be detached first.
            if (containedView.getParent() != null) ((ViewGroup) containedView.getParent()).removeView(containedView);
            ViewGroup.LayoutParams lp = containedView.getLayoutParams();
            // Only positive sizes are kept, and anything else fills the parent, WRAP_CONTENT (-2)
            // included. Example: width 300 and height 0 give a 300-pixel-wide view that is as tall
            // as the layout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    lp != null && lp.width > 0 ? lp.width : RelativeLayout.LayoutParams.MATCH_PARENT,
                    lp != null && lp.height > 0 ? lp.height : RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            layout.addView(containedView, params);
        }
        // A close button exists only when setCloseButton got a non-null action. Without one,
        // closeButton keeps its earlier value.
        if (onClose != null) {
            closeButton = new TextView(context);
            closeButton.setText("\u2715");
            closeButton.setTextColor(Color.WHITE);
            closeButton.setTextSize(24);
            // Padding is in pixels, not dp.
            closeButton.setPadding(24, 24, 24, 24);
            closeButton.setVisibility(View.INVISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClose.run();
                }
            });
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layout.addView(closeButton, params);
            // The posted task keeps its own reference to the button created in this call. A later
            // render that makes a new button does not redirect an earlier pending reveal.
            final View button = closeButton;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.setVisibility(View.VISIBLE);
                }
            }, closeButtonDelay);
        }
    }

    public void removeDelayedCallbacks() {
        // A null token removes every pending callback and message of this handler, including the
        // close button reveal.
        handler.removeCallbacksAndMessages(null);
    }

    public void removeReferences() {
        removeDelayedCallbacks();
        if (layout != null) layout.removeAllViews();
        containedView = null;
        closeButton = null;
    }

    /**
     * Divides by the screen density and rounds. Example: with density 2.0, 75 px gives 37.5, which
     * rounds to 38.
     */
    public int getDpFromPx(int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
