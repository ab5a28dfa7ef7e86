/*
 * Binds the views of a search placeholder layout: a search text view, a search image button and
 * their wrapper FrameLayout inside a root FrameLayout. bind looks up the three children by ID and
 * builds the binding, or throws naming the first missing ID. getRoot returns the root.
 */
package com.tordato.countryradios.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import radio.online.portugal.R;

public final class CrFragmentSearchPlaceholderBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView etSearch;

  @NonNull
  public final ImageButton ibSearch;

  @NonNull
  public final FrameLayout searchButtonsWrapper;

  public CrFragmentSearchPlaceholderBinding(@NonNull FrameLayout rootView,
      @NonNull TextView etSearch, @NonNull ImageButton ibSearch,
      @NonNull FrameLayout searchButtonsWrapper) {
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.ibSearch = ibSearch;
    this.searchButtonsWrapper = searchButtonsWrapper;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrFragmentSearchPlaceholderBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup so that a break leaves it holding the missing view's ID. The
    // checks run in the order search text, button, then wrapper.
    missingId: {
      id = R.id.et_search;
      TextView etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.ib_search;
      ImageButton ibSearch = ViewBindings.findChildViewById(rootView, id);
      if (ibSearch == null) {
        break missingId;
      }

      id = R.id.search_buttons_wrapper;
      FrameLayout searchButtonsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (searchButtonsWrapper == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only here, after all three children are found, so a wrong
      // root type surfaces as ClassCastException rather than as a missing-ID error.
      return new CrFragmentSearchPlaceholderBinding((FrameLayout) rootView, etSearch, ibSearch,
          searchButtonsWrapper);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
