/*
 * Gives typed access to the header, podcast list, progress bar and empty text of the podcasts tab
 * layout. Both inflate overloads end in bind, which finds the four children by id before it builds
 * the binding. A binding therefore only exists when every view is present. The header field is
 * typed as MainActivityDynamicHeader, so the layout must hold a view of that type under
 * dynamic_header.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.tordato.countryradios.R;
import com.tordato.countryradios.base.customviews.MainActivityDynamicHeader;

/**
 * Binds the podcasts tab: header, podcasts, progress and empty text (layout cr_fragment_podcasts).
 */
public final class CrFragmentPodcastsBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final MainActivityDynamicHeader dynamicHeader;

  @NonNull
  public final RecyclerView rvPodcasts;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final TextView tvEmpty;

  public CrFragmentPodcastsBinding(@NonNull RelativeLayout rootView, @NonNull MainActivityDynamicHeader dynamicHeader, @NonNull RecyclerView rvPodcasts, @NonNull ProgressBar pbLoading, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.dynamicHeader = dynamicHeader;
    this.rvPodcasts = rvPodcasts;
    this.pbLoading = pbLoading;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrFragmentPodcastsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CrFragmentPodcastsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attach stays false in the inflate call, so root is this layout's root and not parent. When
    // attachToParent is true, root is added to parent right after, and parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.cr_fragment_podcasts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrFragmentPodcastsBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order. The first missing view leaves its id in id and breaks out to the
    // error path below.
    missingId: {
      id = R.id.dynamic_header;
      MainActivityDynamicHeader dynamicHeader = ViewBindings.findChildViewById(rootView, id);
      if (dynamicHeader == null) {
        break missingId;
      }

      id = R.id.rv_podcasts;
      RecyclerView rvPodcasts = ViewBindings.findChildViewById(rootView, id);
      if (rvPodcasts == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so calling bind on any other view type throws
      // ClassCastException.
      return new CrFragmentPodcastsBinding((RelativeLayout) rootView, dynamicHeader, rvPodcasts, pbLoading, tvEmpty);
    }
    // The thrown NullPointerException names the view, for example "Missing required view with ID:
    // com.tordato.countryradios:id/rv_podcasts".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
