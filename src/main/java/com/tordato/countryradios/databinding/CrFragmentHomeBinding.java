/*
 * Wraps the cr_fragment_home layout in an object that holds one typed, final reference per
 * required view. inflate builds the view tree from that layout, adds it to a parent if asked, and
 * hands the root to bind. bind looks up each view id under the root in a fixed order. It returns a
 * fully populated binding, or throws a NullPointerException naming the first id it could not find.
 * A binding refers only to the one view tree it was built from.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.tordato.countryradios.R;
import com.tordato.countryradios.base.customviews.MainActivityDynamicHeader;
import com.google.android.material.tabs.TabLayout;

public final class CrFragmentHomeBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ProgressBar crHomeProgress;

  @NonNull
  public final TabLayout crHomeTabs;

  @NonNull
  public final RelativeLayout crHomeTabsContainer;

  @NonNull
  public final ViewPager2 crHomeViewPager;

  @NonNull
  public final MainActivityDynamicHeader dynamicHeader;

  @NonNull
  public final View emptyContentShadow;

  @NonNull
  public final TextView tvError;

  /**
   * The constructor stores its arguments without checking them, so bind is the path that makes
   * sure each view was actually found.
   */
  public CrFragmentHomeBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar crHomeProgress, @NonNull TabLayout crHomeTabs,
      @NonNull RelativeLayout crHomeTabsContainer, @NonNull ViewPager2 crHomeViewPager,
      @NonNull MainActivityDynamicHeader dynamicHeader, @NonNull View emptyContentShadow,
      @NonNull TextView tvError) {
    this.rootView = rootView;
    this.crHomeProgress = crHomeProgress;
    this.crHomeTabs = crHomeTabs;
    this.crHomeTabsContainer = crHomeTabsContainer;
    this.crHomeViewPager = crHomeViewPager;
    this.dynamicHeader = dynamicHeader;
    this.emptyContentShadow = emptyContentShadow;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrFragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root instead of parent, which is
    // what bind needs. Parent is still passed so the inflater can build layout parameters that
    // match the parent's type.
    View root = inflater.inflate(R.layout.cr_fragment_home, parent, false);
    // When attachToParent is true, parent must be non-null, or this addView call throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrFragmentHomeBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Each step sets id before searching, and the first null leaves the block, so only the first
    // missing view is reported. For example, if cr_home_progress is found but cr_home_tabs is not,
    // the second break leaves id equal to R.id.cr_home_tabs.
    missingId: {
      id = R.id.cr_home_progress;
      ProgressBar crHomeProgress = ViewBindings.findChildViewById(rootView, id);
      if (crHomeProgress == null) {
        break missingId;
      }

      id = R.id.cr_home_tabs;
      TabLayout crHomeTabs = ViewBindings.findChildViewById(rootView, id);
      if (crHomeTabs == null) {
        break missingId;
      }

      id = R.id.cr_home_tabs_container;
      RelativeLayout crHomeTabsContainer = ViewBindings.findChildViewById(rootView, id);
      if (crHomeTabsContainer == null) {
        break missingId;
      }

      id = R.id.cr_home_view_pager;
      ViewPager2 crHomeViewPager = ViewBindings.findChildViewById(rootView, id);
      if (crHomeViewPager == null) {
        break missingId;
      }

      id = R.id.dynamic_header;
      MainActivityDynamicHeader dynamicHeader = ViewBindings.findChildViewById(rootView, id);
      if (dynamicHeader == null) {
        break missingId;
      }

      id = R.id.empty_content_shadow;
      View emptyContentShadow = ViewBindings.findChildViewById(rootView, id);
      if (emptyContentShadow == null) {
        break missingId;
      }

      id = R.id.tv_error;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      // This cast assumes the layout root is a RelativeLayout; any other root type throws
      // ClassCastException here instead of the missing-view exception.
      return new CrFragmentHomeBinding((RelativeLayout) rootView, crHomeProgress, crHomeTabs,
          crHomeTabsContainer, crHomeViewPager, dynamicHeader, emptyContentShadow, tvError);
    }
    // Control only reaches this line after a lookup returned null. getResourceName turns the
    // numeric id into its full resource name so the message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
