/*
 * Binds the two listing-type image buttons of the cr_include_list_format layout. Unlike the other
 * inflate methods here, this one inflates the views straight into parent and then binds parent
 * itself. The returned binding's root is therefore the caller's container rather than a newly
 * created view.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordato.countryradios.R;

public final class CrIncludeListFormatBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final ImageButton ibListingTypeGrid;

  @NonNull
  public final ImageButton ibListingTypeList;

  public CrIncludeListFormatBinding(@NonNull View rootView,
      @NonNull ImageButton ibListingTypeGrid, @NonNull ImageButton ibListingTypeList) {
    this.rootView = rootView;
    this.ibListingTypeGrid = ibListingTypeGrid;
    this.ibListingTypeList = ibListingTypeList;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CrIncludeListFormatBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // parent is required despite its annotation, because the inflated children go into it and it
    // becomes the root; a null fails here with the argument's name.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches to parent, so the children are already inside it when bind
    // searches it for the two buttons.
    inflater.inflate(R.layout.cr_include_list_format, parent);
    return bind(parent);
  }

  @NonNull
  public static CrIncludeListFormatBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the exception.
    int id;
    missingId: {
      id = R.id.ib_listing_type_grid;
      ImageButton ibListingTypeGrid = ViewBindings.findChildViewById(rootView, id);
      if (ibListingTypeGrid == null) {
        break missingId;
      }

      id = R.id.ib_listing_type_list;
      ImageButton ibListingTypeList = ViewBindings.findChildViewById(rootView, id);
      if (ibListingTypeList == null) {
        break missingId;
      }

      return new CrIncludeListFormatBinding(rootView, ibListingTypeGrid, ibListingTypeList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
