/*
 * Binds the cr_fragment_favorites_recents layout: a RelativeLayout root with a
 * MainActivityDynamicHeader, a CoordinatorLayout fragment container and a NestedScrollView, all
 * required. Only the three-argument inflate exists here, so callers always pass a parent argument,
 * which may still be null. bind finds the children in order and throws on the first one absent.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordato.countryradios.R;
import com.tordato.countryradios.base.customviews.MainActivityDynamicHeader;

public final class CrFragmentFavoritesRecentsBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootView;

    @NonNull
    public final MainActivityDynamicHeader dynamicHeader;

    @NonNull
    public final CoordinatorLayout fragmentContainer;

    @NonNull
    public final NestedScrollView scrollView;

    public CrFragmentFavoritesRecentsBinding(@NonNull RelativeLayout rootView,
            @NonNull MainActivityDynamicHeader dynamicHeader,
            @NonNull CoordinatorLayout fragmentContainer, @NonNull NestedScrollView scrollView) {
        this.rootView = rootView;
        this.dynamicHeader = dynamicHeader;
        this.fragmentContainer = fragmentContainer;
        this.scrollView = scrollView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CrFragmentFavoritesRecentsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is false so the layout root, not the parent, is returned and passed to bind.
        View root = inflater.inflate(R.layout.cr_fragment_favorites_recents, parent, false);
        // A null parent is allowed only when attachToParent is false; otherwise addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CrFragmentFavoritesRecentsBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run dynamic_header, fragment_container, then scroll_view. With the first two
        // present and scroll_view absent, id ends as R.id.scroll_view and the exception names it.
        missingId: {
            id = R.id.dynamic_header;
            MainActivityDynamicHeader dynamicHeader = ViewBindings.findChildViewById(rootView, id);
            if (dynamicHeader == null) {
                break missingId;
            }

            id = R.id.fragment_container;
            CoordinatorLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (fragmentContainer == null) {
                break missingId;
            }

            id = R.id.scroll_view;
            NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            // The cast requires the root to be a RelativeLayout; the three found views go in
            // constructor order.
            return new CrFragmentFavoritesRecentsBinding((RelativeLayout) rootView, dynamicHeader,
                    fragmentContainer, scrollView);
        }
        // Resource name of the first missing id, for example one ending in id/dynamic_header when
        // the header is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
