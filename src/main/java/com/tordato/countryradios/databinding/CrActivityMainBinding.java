/*
 * Binds the cr_activity_main layout, a CoordinatorLayout root holding a banner container, a
 * BottomNavigationView and a miniplayer container, all three required. inflate creates the tree
 * and passes its root to bind, which looks the children up in order and throws on the first absent
 * one, naming it.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordato.countryradios.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Fields are final and only set by the constructor, which bind calls after every lookup succeeds.
 */
public final class CrActivityMainBinding implements ViewBinding {
    @NonNull
    public final CoordinatorLayout rootView;

    @NonNull
    public final FrameLayout bannerContainer;

    @NonNull
    public final BottomNavigationView crBottombar;

    @NonNull
    public final FrameLayout crMiniplayerContainer;

    public CrActivityMainBinding(@NonNull CoordinatorLayout rootView,
            @NonNull FrameLayout bannerContainer, @NonNull BottomNavigationView crBottombar,
            @NonNull FrameLayout crMiniplayerContainer) {
        this.rootView = rootView;
        this.bannerContainer = bannerContainer;
        this.crBottombar = crBottombar;
        this.crMiniplayerContainer = crMiniplayerContainer;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CrActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience form with no parent and no attach; the root is returned detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CrActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating detached keeps the return value as the layout root even when a parent is given
        // for layout params.
        View root = inflater.inflate(R.layout.cr_activity_main, parent, false);
        // attachToParent true with a null parent throws NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CrActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // id is updated before every lookup, so a break leaves it at the first missing view. For
        // example, with banner_container present and cr_bottombar absent, the message names
        // cr_bottombar and the miniplayer lookup never runs.
        missingId: {
            id = R.id.banner_container;
            FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
            if (bannerContainer == null) {
                break missingId;
            }

            id = R.id.cr_bottombar;
            BottomNavigationView crBottombar = ViewBindings.findChildViewById(rootView, id);
            if (crBottombar == null) {
                break missingId;
            }

            id = R.id.cr_miniplayer_container;
            FrameLayout crMiniplayerContainer = ViewBindings.findChildViewById(rootView, id);
            if (crMiniplayerContainer == null) {
                break missingId;
            }

            // Requires the inflated root to be a CoordinatorLayout, or the cast throws
            // ClassCastException.
            return new CrActivityMainBinding((CoordinatorLayout) rootView, bannerContainer,
                    crBottombar, crMiniplayerContainer);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
