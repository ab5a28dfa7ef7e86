/*
 * Gives typed access to the search screen's header, progress bar and two FragmentContainerViews,
 * one for station results and one for podcast results. This layout has no results RecyclerView;
 * each result area is a slot for a fragment rather than a list. bind requires all four views
 * before it builds the binding, and inflate always goes through bind.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.tordato.countryradios.R;
import com.tordato.countryradios.base.customviews.MainActivityDynamicHeader;

/**
 * Binds the search screen: the search header, a progress and the radio and podcast result lists (layout cr_fragment_search).
 */
public final class CrFragmentSearchBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final MainActivityDynamicHeader dynamicHeader;

  @NonNull
  public final ProgressBar pbLoading;

  /**
   * This is a FragmentContainerView, so its content is a fragment placed into it, not views set
   * through this binding.
   */
  @NonNull
  public final FragmentContainerView crSearchListStations;

  @NonNull
  public final FragmentContainerView crSearchListPodcasts;

  public CrFragmentSearchBinding(@NonNull RelativeLayout rootView, @NonNull MainActivityDynamicHeader dynamicHeader, @NonNull ProgressBar pbLoading, @NonNull FragmentContainerView crSearchListStations, @NonNull FragmentContainerView crSearchListPodcasts) {
    this.rootView = rootView;
    this.dynamicHeader = dynamicHeader;
    this.pbLoading = pbLoading;
    this.crSearchListStations = crSearchListStations;
    this.crSearchListPodcasts = crSearchListPodcasts;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrFragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CrFragmentSearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false so that the returned view is the layout root. Attaching to
    // parent happens just after, and parent must then be non-null.
    View root = inflater.inflate(R.layout.cr_fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrFragmentSearchBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out with id still set to it. The lookup order is header, progress,
    // stations, then podcasts.
    missingId: {
      id = R.id.dynamic_header;
      MainActivityDynamicHeader dynamicHeader = ViewBindings.findChildViewById(rootView, id);
      if (dynamicHeader == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.cr_search_list_stations;
      FragmentContainerView crSearchListStations = ViewBindings.findChildViewById(rootView, id);
      if (crSearchListStations == null) {
        break missingId;
      }

      id = R.id.cr_search_list_podcasts;
      FragmentContainerView crSearchListPodcasts = ViewBindings.findChildViewById(rootView, id);
      if (crSearchListPodcasts == null) {
        break missingId;
      }

      // Casting the root to RelativeLayout throws ClassCastException for any other root type.
      return new CrFragmentSearchBinding((RelativeLayout) rootView, dynamicHeader, pbLoading, crSearchListStations, crSearchListPodcasts);
    }
    // Names the missing view in the exception. For example, if only the podcast container is
    // absent, it gives com.tordato.countryradios:id/cr_search_list_podcasts.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
