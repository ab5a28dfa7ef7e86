/*
 * Binds the header built from cr_search_header_without_logo, using the same country-button,
 * list-actions-container and ordering-bar ids as CrMainHeaderWithoutLogoBinding. Its search_bar
 * child is wrapped in CrIncludeSearchBarBinding instead. The text field is therefore an EditText
 * with a back button, not a TextView with a search button. bind looks up the children by id, binds
 * the nested bar, then constructs.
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

public final class CrSearchHeaderWithoutLogoBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageButton ibCurrentCountry;

  @NonNull
  public final FrameLayout listActionsContainer;

  @NonNull
  public final ListingTypeView orderingBar;

  /**
   * Nested binding of the editable bar; its root view is reached through searchBar.getRoot().
   */
  @NonNull
  public final CrIncludeSearchBarBinding searchBar;

  public CrSearchHeaderWithoutLogoBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageButton ibCurrentCountry,
      @NonNull FrameLayout listActionsContainer, @NonNull ListingTypeView orderingBar,
      @NonNull CrIncludeSearchBarBinding searchBar) {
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
  public static CrSearchHeaderWithoutLogoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.cr_search_header_without_logo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrSearchHeaderWithoutLogoBinding bind(@NonNull View rootView) {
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
      // A plain View lookup that only checks the child exists; its inner views are checked by the
      // nested bind.
      View searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }
      // Throws from inside CrIncludeSearchBarBinding.bind if etSearch, ibBack or
      // search_buttons_wrapper is absent under search_bar, or if search_bar is not a
      // RelativeLayout.
      CrIncludeSearchBarBinding binding_searchBar = CrIncludeSearchBarBinding.bind(searchBar);

      // The cast fails with ClassCastException when the header root is not a RelativeLayout.
      return new CrSearchHeaderWithoutLogoBinding((RelativeLayout) rootView, ibCurrentCountry,
          listActionsContainer, orderingBar, binding_searchBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
