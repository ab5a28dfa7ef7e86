/*
 * Binds the header built from cr_main_header_without_logo: a current-country button, a container
 * for list actions, an ordering bar and a nested search bar. The search bar field is not a plain
 * view but a CrIncludeSearchBarPlaceholderBinding, made by binding the search_bar child. Its inner
 * views are therefore reached as searchBar.etSearch and so on. inflate creates the tree and defers
 * to bind, which fills every field or throws.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordato.countryradios.R;
import com.tordato.countryradios.base.customviews.ListingTypeView;

public final class CrMainHeaderWithoutLogoBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageButton ibCurrentCountry;

  @NonNull
  public final FrameLayout listActionsContainer;

  @NonNull
  public final ListingTypeView orderingBar;

  /**
   * Holds the child binding rather than the search_bar view; the view itself is
   * searchBar.getRoot().
   */
  @NonNull
  public final CrIncludeSearchBarPlaceholderBinding searchBar;

  public CrMainHeaderWithoutLogoBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageButton ibCurrentCountry,
      @NonNull FrameLayout listActionsContainer, @NonNull ListingTypeView orderingBar,
      @NonNull CrIncludeSearchBarPlaceholderBinding searchBar) {
    this.rootView = rootView;
    this.ibCurrentCountry = ibCurrentCountry;
    this.listActionsContainer = listActionsContainer;
    this.orderingBar = orderingBar;
    this.searchBar = searchBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrMainHeaderWithoutLogoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Same detached inflation as the other bindings: a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.cr_main_header_without_logo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrMainHeaderWithoutLogoBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the exception.
    int id;
    missingId: {
      id = R.id.ib_current_country;
      AppCompatImageButton ibCurrentCountry = ViewBindings.findChildViewById(rootView, id);
      if (ibCurrentCountry == null) {
        break missingId;
      }

      id = R.id.list_actions_container;
      FrameLayout listActionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (listActionsContainer == null) {
        break missingId;
      }

      id = R.id.ordering_bar;
      ListingTypeView orderingBar = ViewBindings.findChildViewById(rootView, id);
      if (orderingBar == null) {
        break missingId;
      }

      id = R.id.search_bar;
      // Found as a plain View because its typed wrapper is built next; a null here reports
      // search_bar, not any of its inner ids.
      View searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }
      // Failures inside the search bar come from the nested bind, which names an inner id such as
      // et_search, or throws ClassCastException if search_bar is not a RelativeLayout.
      CrIncludeSearchBarPlaceholderBinding binding_searchBar = CrIncludeSearchBarPlaceholderBinding.bind(searchBar);

      return new CrMainHeaderWithoutLogoBinding((RelativeLayout) rootView, ibCurrentCountry,
          listActionsContainer, orderingBar, binding_searchBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
