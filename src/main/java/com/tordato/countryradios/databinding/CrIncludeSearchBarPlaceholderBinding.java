/*
 * Wraps the read-only form of the search bar, where etSearch is a plain TextView with a search
 * button beside it, under a RelativeLayout root. Like the editable bar, it is reached only through
 * bind, which CrMainHeaderWithoutLogoBinding calls on its search_bar child.
 */
package com.tordato.countryradios.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordato.countryradios.R;

public final class CrIncludeSearchBarPlaceholderBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  /**
   * Typed as TextView, so no EditText methods can be reached through this field without a cast.
   */
  @NonNull
  public final TextView etSearch;

  @NonNull
  public final ImageButton ibSearch;

  @NonNull
  public final FrameLayout searchButtonsWrapper;

  public CrIncludeSearchBarPlaceholderBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView etSearch, @NonNull ImageButton ibSearch,
      @NonNull FrameLayout searchButtonsWrapper) {
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.ibSearch = ibSearch;
    this.searchButtonsWrapper = searchButtonsWrapper;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrIncludeSearchBarPlaceholderBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the exception.
    int id;
    missingId: {
      // The text view is found under et_search and the button under ib_search; both must exist
      // under rootView or bind throws, naming the first one that is absent.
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

      // A root that is not a RelativeLayout throws ClassCastException here, even though every
      // child was found.
      return new CrIncludeSearchBarPlaceholderBinding((RelativeLayout) rootView, etSearch, ibSearch,
          searchButtonsWrapper);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
