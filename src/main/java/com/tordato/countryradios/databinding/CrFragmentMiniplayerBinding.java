/*
 * Holds typed references to the views of the cr_fragment_miniplayer layout: a title and subtitle,
 * several image buttons and a play wrapper image inside a root FrameLayout. inflate builds the
 * view tree and hands it to bind. bind looks up each required child by ID and fails on the first
 * one that is missing. getRoot returns the root FrameLayout.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import radio.online.portugal.R;

public final class CrFragmentMiniplayerBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  /**
   * Same object as rootView, because bind casts the root itself instead of looking it up by ID.
   */
  @NonNull
  public final FrameLayout crPlayer;

  @NonNull
  public final ImageButton ibIconFav;

  @NonNull
  public final ImageButton ibIconMore;

  @NonNull
  public final ImageButton ibIconPlay;

  /**
   * Typed as ImageView, unlike the ImageButton fields beside it.
   */
  @NonNull
  public final ImageView ibIconPlayWrapper;

  @NonNull
  public final ImageButton ibIconPro;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  public CrFragmentMiniplayerBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout crPlayer, @NonNull ImageButton ibIconFav,
      @NonNull ImageButton ibIconMore, @NonNull ImageButton ibIconPlay,
      @NonNull ImageView ibIconPlayWrapper, @NonNull ImageButton ibIconPro,
      @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.crPlayer = crPlayer;
    this.ibIconFav = ibIconFav;
    this.ibIconMore = ibIconMore;
    this.ibIconPlay = ibIconPlay;
    this.ibIconPlayWrapper = ibIconPlayWrapper;
    this.ibIconPro = ibIconPro;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrFragmentMiniplayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the parent only supplies layout parameters, and
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.cr_fragment_miniplayer, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrFragmentMiniplayerBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so breaking out of this labeled block
    // leaves id naming the first missing view. The lookups run in a fixed order, and that order
    // decides which ID is reported.
    missingId: {
      // This cast fails with ClassCastException before any child lookup if the root is not a
      // FrameLayout.
      FrameLayout crPlayer = (FrameLayout) rootView;

      id = R.id.ib_icon_fav;
      ImageButton ibIconFav = ViewBindings.findChildViewById(rootView, id);
      if (ibIconFav == null) {
        break missingId;
      }

      id = R.id.ib_icon_more;
      ImageButton ibIconMore = ViewBindings.findChildViewById(rootView, id);
      if (ibIconMore == null) {
        break missingId;
      }

      id = R.id.ib_icon_play;
      ImageButton ibIconPlay = ViewBindings.findChildViewById(rootView, id);
      if (ibIconPlay == null) {
        break missingId;
      }

      id = R.id.ib_icon_play_wrapper;
      ImageView ibIconPlayWrapper = ViewBindings.findChildViewById(rootView, id);
      if (ibIconPlayWrapper == null) {
        break missingId;
      }

      id = R.id.ib_icon_pro;
      ImageButton ibIconPro = ViewBindings.findChildViewById(rootView, id);
      if (ibIconPro == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new CrFragmentMiniplayerBinding((FrameLayout) rootView, crPlayer, ibIconFav,
          ibIconMore, ibIconPlay, ibIconPlayWrapper, ibIconPro, tvSubtitle, tvTitle);
    }
    // getResourceName turns the numeric ID into a full resource name of the form package:id/entry
    // for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
