/*
 * Holds direct references to the 25 required views of the
 * fragment_sliding_player_detail_simplified layout, whose root is a LinearLayout, so callers read
 * fields instead of searching the view tree. The two inflate methods build the tree and pass its
 * root to bind. bind looks up every required id in a fixed order and calls the private constructor
 * only after all of them are found. If any view is missing, bind throws and no partial object is
 * returned. FragmentSlidingPlayerSimplifiedBinding reuses bind for its nested player_detail view.
 */
package com.garlano.itunerlib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.legacy.widget.Space;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlano.ituner.ad.natives.AdvancedNativeAd;
import com.garlano.ituner.ui.view.SquareImageView;
import com.garlano.itunerlib.R;

/**
 * Each view reference is final and assigned once, by the constructor, which only bind calls.
 */
public final class FragmentSlidingPlayerDetailSimplifiedBinding implements ViewBinding {
  /**
   * The top view of the layout. bind casts the view it is given to LinearLayout, so a root of any
   * other type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton ibSpAlarm;

  @NonNull
  public final MediaRouteButton ibSpChromecast;

  @NonNull
  public final ImageButton ibSpDetailPlay;

  /**
   * This is declared as an ImageView, not an ImageButton. A layout that places an ImageButton here
   * still binds, because ImageButton extends ImageView.
   */
  @NonNull
  public final ImageView ibSpDetailPlayWrapper;

  @NonNull
  public final ImageButton ibSpStationFavs;

  @NonNull
  public final ImageButton ibSpStationShare;

  @NonNull
  public final SquareImageView ivSpArtwork;

  @NonNull
  public final SquareImageView ivSpStation;

  @NonNull
  public final ImageView ivVolumeDown;

  @NonNull
  public final ImageView ivVolumeUp;

  /**
   * The view at player_native_ad must be an AdvancedNativeAd or a subclass, or the assignment in
   * bind throws ClassCastException.
   */
  @NonNull
  public final AdvancedNativeAd playerNativeAd;

  @NonNull
  public final RelativeLayout rlImageContainer;

  @NonNull
  public final LinearLayout rlStationControls;

  @NonNull
  public final LinearLayout rlVolumeControls;

  @NonNull
  public final SeekBar sbPlayableProgress;

  @NonNull
  public final SeekBar sbVolume;

  @NonNull
  public final LinearLayout songInfoWrapper;

  @NonNull
  public final LinearLayout spRlProgressContainer;

  @NonNull
  public final Space spaceBottom;

  @NonNull
  public final Space spaceTop;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvElapsed;

  @NonNull
  public final TextView tvSpDetailSongTitle;

  @NonNull
  public final TextView tvSpDetailSubtitle;

  @NonNull
  public final TextView tvSpDetailTitle;

  /**
   * The constructor is private, so only bind can create instances, and every argument has already
   * been checked non-null. The arguments are stored without further checks, in the order bind
   * passes them.
   */
  private FragmentSlidingPlayerDetailSimplifiedBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton ibSpAlarm, @NonNull MediaRouteButton ibSpChromecast,
      @NonNull ImageButton ibSpDetailPlay, @NonNull ImageView ibSpDetailPlayWrapper,
      @NonNull ImageButton ibSpStationFavs, @NonNull ImageButton ibSpStationShare,
      @NonNull SquareImageView ivSpArtwork, @NonNull SquareImageView ivSpStation,
      @NonNull ImageView ivVolumeDown, @NonNull ImageView ivVolumeUp,
      @NonNull AdvancedNativeAd playerNativeAd, @NonNull RelativeLayout rlImageContainer,
      @NonNull LinearLayout rlStationControls, @NonNull LinearLayout rlVolumeControls,
      @NonNull SeekBar sbPlayableProgress, @NonNull SeekBar sbVolume,
      @NonNull LinearLayout songInfoWrapper, @NonNull LinearLayout spRlProgressContainer,
      @NonNull Space spaceBottom, @NonNull Space spaceTop, @NonNull TextView tvDuration,
      @NonNull TextView tvElapsed, @NonNull TextView tvSpDetailSongTitle,
      @NonNull TextView tvSpDetailSubtitle, @NonNull TextView tvSpDetailTitle) {
    this.rootView = rootView;
    this.ibSpAlarm = ibSpAlarm;
    this.ibSpChromecast = ibSpChromecast;
    this.ibSpDetailPlay = ibSpDetailPlay;
    this.ibSpDetailPlayWrapper = ibSpDetailPlayWrapper;
    this.ibSpStationFavs = ibSpStationFavs;
    this.ibSpStationShare = ibSpStationShare;
    this.ivSpArtwork = ivSpArtwork;
    this.ivSpStation = ivSpStation;
    this.ivVolumeDown = ivVolumeDown;
    this.ivVolumeUp = ivVolumeUp;
    this.playerNativeAd = playerNativeAd;
    this.rlImageContainer = rlImageContainer;
    this.rlStationControls = rlStationControls;
    this.rlVolumeControls = rlVolumeControls;
    this.sbPlayableProgress = sbPlayableProgress;
    this.sbVolume = sbVolume;
    this.songInfoWrapper = songInfoWrapper;
    this.spRlProgressContainer = spRlProgressContainer;
    this.spaceBottom = spaceBottom;
    this.spaceTop = spaceTop;
    this.tvDuration = tvDuration;
    this.tvElapsed = tvElapsed;
    this.tvSpDetailSongTitle = tvSpDetailSongTitle;
    this.tvSpDetailSubtitle = tvSpDetailSubtitle;
    this.tvSpDetailTitle = tvSpDetailTitle;
  }

  /**
   * Returns the same LinearLayout that was given to bind, which is the view to display or attach.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * This form inflates with no parent and no attaching. The root therefore gets no layout
   * parameters from a parent until someone adds it.
   */
  @NonNull
  public static FragmentSlidingPlayerDetailSimplifiedBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout, optionally adds the root to parent, then binds it. When attachToParent is
   * true, parent must be non-null, because addView is called on it.
   */
  @NonNull
  public static FragmentSlidingPlayerDetailSimplifiedBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater uses parent only to build layout parameters and
    // returns the layout's own root rather than parent. That root is the view bind casts to
    // LinearLayout.
    View root = inflater.inflate(R.layout.fragment_sliding_player_detail_simplified, parent, false);
    // The root is added before binding, so if bind then throws, the view stays attached to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the 25 child views under rootView. rootView must be this layout's LinearLayout root,
   * whether freshly inflated or found inside a larger tree, as the nested player binding does.
   */
  @NonNull
  public static FragmentSlidingPlayerDetailSimplifiedBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step sets id before its lookup, so when a view is absent the break leaves id naming it.
    // For example, if ib_sp_alarm is found but ib_sp_chromecast is not, the block exits with id
    // equal to R.id.ib_sp_chromecast and the remaining 23 lookups are skipped.
    missingId: {
      id = R.id.ib_sp_alarm;
      // findChildViewById searches below rootView, and the result is cast to the declared type on
      // assignment. A view with the right id but a different class therefore throws
      // ClassCastException instead of breaking out.
      ImageButton ibSpAlarm = ViewBindings.findChildViewById(rootView, id);
      if (ibSpAlarm == null) {
        break missingId;
      }

      id = R.id.ib_sp_chromecast;
      MediaRouteButton ibSpChromecast = ViewBindings.findChildViewById(rootView, id);
      if (ibSpChromecast == null) {
        break missingId;
      }

      id = R.id.ib_sp_detail_play;
      ImageButton ibSpDetailPlay = ViewBindings.findChildViewById(rootView, id);
      if (ibSpDetailPlay == null) {
        break missingId;
      }

      id = R.id.ib_sp_detail_play_wrapper;
      ImageView ibSpDetailPlayWrapper = ViewBindings.findChildViewById(rootView, id);
      if (ibSpDetailPlayWrapper == null) {
        break missingId;
      }

      id = R.id.ib_sp_station_favs;
      ImageButton ibSpStationFavs = ViewBindings.findChildViewById(rootView, id);
      if (ibSpStationFavs == null) {
        break missingId;
      }

      id = R.id.ib_sp_station_share;
      ImageButton ibSpStationShare = ViewBindings.findChildViewById(rootView, id);
      if (ibSpStationShare == null) {
        break missingId;
      }

      id = R.id.iv_sp_artwork;
      SquareImageView ivSpArtwork = ViewBindings.findChildViewById(rootView, id);
      if (ivSpArtwork == null) {
        break missingId;
      }

      id = R.id.iv_sp_station;
      SquareImageView ivSpStation = ViewBindings.findChildViewById(rootView, id);
      if (ivSpStation == null) {
        break missingId;
      }

      id = R.id.iv_volume_down;
      ImageView ivVolumeDown = ViewBindings.findChildViewById(rootView, id);
      if (ivVolumeDown == null) {
        break missingId;
      }

      id = R.id.iv_volume_up;
      ImageView ivVolumeUp = ViewBindings.findChildViewById(rootView, id);
      if (ivVolumeUp == null) {
        break missingId;
      }

      id = R.id.player_native_ad;
      AdvancedNativeAd playerNativeAd = ViewBindings.findChildViewById(rootView, id);
      if (playerNativeAd == null) {
        break missingId;
      }

      id = R.id.rl_image_container;
      RelativeLayout rlImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (rlImageContainer == null) {
        break missingId;
      }

      id = R.id.rl_station_controls;
      LinearLayout rlStationControls = ViewBindings.findChildViewById(rootView, id);
      if (rlStationControls == null) {
        break missingId;
      }

      id = R.id.rl_volume_controls;
      LinearLayout rlVolumeControls = ViewBindings.findChildViewById(rootView, id);
      if (rlVolumeControls == null) {
        break missingId;
      }

      id = R.id.sb_playable_progress;
      SeekBar sbPlayableProgress = ViewBindings.findChildViewById(rootView, id);
      if (sbPlayableProgress == null) {
        break missingId;
      }

      id = R.id.sb_volume;
      SeekBar sbVolume = ViewBindings.findChildViewById(rootView, id);
      if (sbVolume == null) {
        break missingId;
      }

      id = R.id.song_info_wrapper;
      LinearLayout songInfoWrapper = ViewBindings.findChildViewById(rootView, id);
      if (songInfoWrapper == null) {
        break missingId;
      }

      id = R.id.sp_rl_progress_container;
      LinearLayout spRlProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (spRlProgressContainer == null) {
        break missingId;
      }

      id = R.id.space_bottom;
      Space spaceBottom = ViewBindings.findChildViewById(rootView, id);
      if (spaceBottom == null) {
        break missingId;
      }

      id = R.id.space_top;
      Space spaceTop = ViewBindings.findChildViewById(rootView, id);
      if (spaceTop == null) {
        break missingId;
      }

      id = R.id.tv_duration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tv_elapsed;
      TextView tvElapsed = ViewBindings.findChildViewById(rootView, id);
      if (tvElapsed == null) {
        break missingId;
      }

      id = R.id.tv_sp_detail_song_title;
      TextView tvSpDetailSongTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSpDetailSongTitle == null) {
        break missingId;
      }

      id = R.id.tv_sp_detail_subtitle;
      TextView tvSpDetailSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSpDetailSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_sp_detail_title;
      TextView tvSpDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSpDetailTitle == null) {
        break missingId;
      }

      // This is reached only after all 25 lookups succeed. The cast of the root to LinearLayout
      // happens here, after the child checks.
      return new FragmentSlidingPlayerDetailSimplifiedBinding((LinearLayout) rootView, ibSpAlarm,
          ibSpChromecast, ibSpDetailPlay, ibSpDetailPlayWrapper, ibSpStationFavs, ibSpStationShare,
          ivSpArtwork, ivSpStation, ivVolumeDown, ivVolumeUp, playerNativeAd, rlImageContainer,
          rlStationControls, rlVolumeControls, sbPlayableProgress, sbVolume, songInfoWrapper,
          spRlProgressContainer, spaceBottom, spaceTop, tvDuration, tvElapsed, tvSpDetailSongTitle,
          tvSpDetailSubtitle, tvSpDetailTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry form, so the message names
    // the view. It throws Resources.NotFoundException if the id is unknown to those resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is reported. After that view is added to the layout, a later run
    // may report another.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
