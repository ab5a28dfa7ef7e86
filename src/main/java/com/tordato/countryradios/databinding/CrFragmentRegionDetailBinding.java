/*
 * Gives typed access to the toolbar, station list, progress bar and empty message of the region
 * detail layout. inflate turns the layout into views, and bind finds the four children by id,
 * failing on the first one that is absent. The public constructor only stores what it is given, so
 * building a binding directly skips every one of those checks.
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
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.tordato.countryradios.R;

/**
 * Binds a region's stations: toolbar, stations, progress and empty text (layout cr_fragment_region_detail).
 */
public final class CrFragmentRegionDetailBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final RecyclerView rvRadiosList;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final TextView tvEmptyMessage;

  public CrFragmentRegionDetailBinding(@NonNull RelativeLayout rootView, @NonNull Toolbar toolbar, @NonNull RecyclerView rvRadiosList, @NonNull ProgressBar pbLoading, @NonNull TextView tvEmptyMessage) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.rvRadiosList = rvRadiosList;
    this.pbLoading = pbLoading;
    this.tvEmptyMessage = tvEmptyMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrFragmentRegionDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CrFragmentRegionDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it only supplies LayoutParams here. Adding the root to it is the
    // separate step below.
    View root = inflater.inflate(R.layout.cr_fragment_region_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrFragmentRegionDetailBinding bind(@NonNull View rootView) {
    int id;
    // If the toolbar is missing, the three later lookups never run and id still names the toolbar.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.rv_radios_list;
      RecyclerView rvRadiosList = ViewBindings.findChildViewById(rootView, id);
      if (rvRadiosList == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.tv_empty_message;
      TextView tvEmptyMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyMessage == null) {
        break missingId;
      }

      // All four views were found. The root must be a RelativeLayout, or this cast throws
      // ClassCastException.
      return new CrFragmentRegionDetailBinding((RelativeLayout) rootView, toolbar, rvRadiosList, pbLoading, tvEmptyMessage);
    }
    // Turns the failing int id back into its resource name for the message. An id the resources
    // don't know would throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
