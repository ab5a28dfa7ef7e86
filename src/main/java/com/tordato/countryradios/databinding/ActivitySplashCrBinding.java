/*
 * Binds the activity_splash_cr layout, whose FrameLayout root must contain two required children,
 * the splash_app_name text and the splash_icon image; inflate builds and optionally attaches the
 * tree, and bind finds both children or throws naming the first one missing.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordato.countryradios.R;

public final class ActivitySplashCrBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final TextView splashAppName;

    @NonNull
    public final ImageView splashIcon;

    public ActivitySplashCrBinding(@NonNull FrameLayout rootView,
            @NonNull TextView splashAppName, @NonNull ImageView splashIcon) {
        this.rootView = rootView;
        this.splashAppName = splashAppName;
        this.splashIcon = splashIcon;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySplashCrBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_* attributes are not applied and the view is not
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySplashCrBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is always false here so the inflater returns the layout root; a non-null parent
        // is needed when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_splash_cr, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySplashCrBinding bind(@NonNull View rootView) {
        int id;
        // splash_app_name is checked before splash_icon, so if both are absent the exception names
        // splash_app_name.
        missingId: {
            id = R.id.splash_app_name;
            TextView splashAppName = ViewBindings.findChildViewById(rootView, id);
            if (splashAppName == null) {
                break missingId;
            }

            id = R.id.splash_icon;
            ImageView splashIcon = ViewBindings.findChildViewById(rootView, id);
            if (splashIcon == null) {
                break missingId;
            }

            // The cast assumes the layout root is a FrameLayout.
            return new ActivitySplashCrBinding((FrameLayout) rootView, splashAppName, splashIcon);
        }
        // Turns the failing id into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
