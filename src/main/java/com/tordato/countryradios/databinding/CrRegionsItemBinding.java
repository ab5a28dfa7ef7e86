/*
 * Binds one card from the cr_regions_item layout, exposing an arrow icon, a stations-count text
 * and a title text under a CardView root. inflate creates the card, optionally adds it to parent,
 * and passes it to bind. bind looks up each of the three children and throws, naming the first one
 * it cannot find.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordato.countryradios.R;

public final class CrRegionsItemBinding implements ViewBinding {
  @NonNull
  public final CardView rootView;

  @NonNull
  public final ImageView regionArrowIcon;

  @NonNull
  public final TextView regionStationsCount;

  @NonNull
  public final TextView regionTitle;

  /**
   * Takes the views as given; only bind checks that they exist.
   */
  public CrRegionsItemBinding(@NonNull CardView rootView, @NonNull ImageView regionArrowIcon,
      @NonNull TextView regionStationsCount, @NonNull TextView regionTitle) {
    this.rootView = rootView;
    this.regionArrowIcon = regionArrowIcon;
    this.regionStationsCount = regionStationsCount;
    this.regionTitle = regionTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CrRegionsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding the card by hand lets the caller choose attachment
    // while parent still supplies layout params; with attachToParent true, parent must not be
    // null.
    View root = inflater.inflate(R.layout.cr_regions_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrRegionsItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the exception.
    int id;
    missingId: {
      id = R.id.region_arrow_icon;
      ImageView regionArrowIcon = ViewBindings.findChildViewById(rootView, id);
      if (regionArrowIcon == null) {
        break missingId;
      }

      id = R.id.region_stations_count;
      TextView regionStationsCount = ViewBindings.findChildViewById(rootView, id);
      if (regionStationsCount == null) {
        break missingId;
      }

      id = R.id.region_title;
      TextView regionTitle = ViewBindings.findChildViewById(rootView, id);
      if (regionTitle == null) {
        break missingId;
      }

      // A non-CardView root throws ClassCastException here, after all three lookups have
      // succeeded.
      return new CrRegionsItemBinding((CardView) rootView, regionArrowIcon, regionStationsCount,
          regionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
