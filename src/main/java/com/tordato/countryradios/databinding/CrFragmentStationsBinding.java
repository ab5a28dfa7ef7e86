/*
 * Holds typed references to the views of the cr_fragment_stations layout, so callers reach them
 * through fields instead of repeated id lookups. inflate builds the view tree and hands its root
 * to bind. bind looks up each required child by id, passes them all to the constructor, and fails
 * fast on the first child it cannot find. getRoot then returns the RelativeLayout that every
 * looked-up view sits under.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordato.countryradios.R;
import com.tordato.countryradios.base.customviews.MainActivityDynamicHeader;

public final class CrFragmentStationsBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final FrameLayout contentArea;

  @NonNull
  public final MainActivityDynamicHeader dynamicHeader;

  @NonNull
  public final FrameLayout listButtonsWrapper;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final Spinner regionSpinner;

  @NonNull
  public final FrameLayout regionsWrapper;

  @NonNull
  public final RecyclerView rvRadiosList;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Stores the views as given, without checking them; bind is the path that ensures each one was
   * found, so direct callers must supply non-null views themselves.
   */
  public CrFragmentStationsBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout contentArea, @NonNull MainActivityDynamicHeader dynamicHeader,
      @NonNull FrameLayout listButtonsWrapper, @NonNull ProgressBar pbLoading,
      @NonNull Spinner regionSpinner, @NonNull FrameLayout regionsWrapper,
      @NonNull RecyclerView rvRadiosList, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.contentArea = contentArea;
    this.dynamicHeader = dynamicHeader;
    this.listButtonsWrapper = listButtonsWrapper;
    this.pbLoading = pbLoading;
    this.regionSpinner = regionSpinner;
    this.regionsWrapper = regionsWrapper;
    this.rvRadiosList = rvRadiosList;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrFragmentStationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater use parent to build the root's
    // layout params, while the flag below decides whether the root is attached.
    View root = inflater.inflate(R.layout.cr_fragment_stations, parent, false);
    // With attachToParent true, a null parent throws a NullPointerException here, so the nullable
    // parent only works for the detached case.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrFragmentStationsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the exception.
    int id;
    // Each step stores its id before the lookup, so a break leaves id holding the resource that
    // was absent; the order only decides which missing view is reported first.
    missingId: {
      id = R.id.content_area;
      FrameLayout contentArea = ViewBindings.findChildViewById(rootView, id);
      if (contentArea == null) {
        break missingId;
      }

      id = R.id.dynamic_header;
      MainActivityDynamicHeader dynamicHeader = ViewBindings.findChildViewById(rootView, id);
      if (dynamicHeader == null) {
        break missingId;
      }

      id = R.id.list_buttons_wrapper;
      FrameLayout listButtonsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (listButtonsWrapper == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.region_spinner;
      Spinner regionSpinner = ViewBindings.findChildViewById(rootView, id);
      if (regionSpinner == null) {
        break missingId;
      }

      id = R.id.regions_wrapper;
      FrameLayout regionsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (regionsWrapper == null) {
        break missingId;
      }

      id = R.id.rv_radios_list;
      RecyclerView rvRadiosList = ViewBindings.findChildViewById(rootView, id);
      if (rvRadiosList == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // All eight children were found; the cast throws ClassCastException if the given root is not
      // a RelativeLayout, as when bind is handed the root of some other layout.
      return new CrFragmentStationsBinding((RelativeLayout) rootView, contentArea, dynamicHeader,
          listButtonsWrapper, pbLoading, regionSpinner, regionsWrapper, rvRadiosList, tvEmpty);
    }
    // Reached only through a break; turns the numeric id into its full resource name, so a missing
    // tv_empty is reported by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
