/*
 * Binds the cr_fragment_miniplayer_v2 layout, a ConstraintLayout root with twenty-three required
 * child views stored as final fields. These are two Lottie animation views, a CardView, two
 * constraint Groups, four ImageButtons, a ShapeableImageView, five Guidelines, four ImageViews,
 * three TextViews and a LinearLayout. inflate builds the tree and hands its root to bind, which
 * searches for each id in field declaration order. bind either returns a binding with every field
 * non-null or throws a NullPointerException naming the first id it did not find. The fields never
 * change after construction, so a binding refers only to the views it was built from.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.tordato.countryradios.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class CrFragmentMiniplayerV2Binding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Both animation fields are LottieAnimationView, the Lottie library's view for playing vector
   * animations. This class only finds them by id and starts no playback.
   */
  @NonNull
  public final LottieAnimationView animIsPlayingSuccess;

  @NonNull
  public final LottieAnimationView animPlayStartedOnce;

  @NonNull
  public final CardView flPlayableIconContainer;

  /**
   * groupPlayerError and hasPlayableGroup are ConstraintLayout Group helpers. Setting a Group's
   * visibility also sets it on every view the Group references, so toggling a Group can override
   * visibility set directly on those views.
   */
  @NonNull
  public final Group groupPlayerError;

  @NonNull
  public final Group hasPlayableGroup;

  @NonNull
  public final ImageButton ibIconFav;

  @NonNull
  public final ImageButton ibIconMore;

  @NonNull
  public final ImageButton ibIconPlay;

  @NonNull
  public final ImageButton ibIconPro;

  /**
   * ShapeableImageView is the Material image view that clips its content to a shape appearance.
   */
  @NonNull
  public final ShapeableImageView ivPlayableIcon;

  /**
   * The five Guideline fields are ConstraintLayout helpers that are not drawn and serve only as
   * anchors for constraints. They are still looked up like every other view, so removing one from
   * the layout makes bind throw.
   */
  @NonNull
  public final Guideline parentBottom;

  @NonNull
  public final Guideline parentEnd;

  @NonNull
  public final Guideline parentMidYy;

  @NonNull
  public final Guideline parentStart;

  @NonNull
  public final Guideline parentTop;

  @NonNull
  public final ImageView playerErrorBackground;

  @NonNull
  public final TextView playerErrorDescription;

  @NonNull
  public final ImageView playerErrorIcon;

  @NonNull
  public final ImageView playerErrorTextBackground;

  @NonNull
  public final LinearLayout textContainer;

  @NonNull
  public final ImageView textContainerBackground;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Arguments are positional, so same-typed neighbours such as the four ImageButtons or the five
   * Guidelines must be passed in exactly this order. The compiler cannot tell them apart, and the
   * call in bind shows the matching order.
   */
  public CrFragmentMiniplayerV2Binding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView animIsPlayingSuccess,
      @NonNull LottieAnimationView animPlayStartedOnce,
      @NonNull CardView flPlayableIconContainer, @NonNull Group groupPlayerError,
      @NonNull Group hasPlayableGroup, @NonNull ImageButton ibIconFav,
      @NonNull ImageButton ibIconMore, @NonNull ImageButton ibIconPlay,
      @NonNull ImageButton ibIconPro, @NonNull ShapeableImageView ivPlayableIcon,
      @NonNull Guideline parentBottom, @NonNull Guideline parentEnd,
      @NonNull Guideline parentMidYy, @NonNull Guideline parentStart, @NonNull Guideline parentTop,
      @NonNull ImageView playerErrorBackground, @NonNull TextView playerErrorDescription,
      @NonNull ImageView playerErrorIcon, @NonNull ImageView playerErrorTextBackground,
      @NonNull LinearLayout textContainer, @NonNull ImageView textContainerBackground,
      @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.animIsPlayingSuccess = animIsPlayingSuccess;
    this.animPlayStartedOnce = animPlayStartedOnce;
    this.flPlayableIconContainer = flPlayableIconContainer;
    this.groupPlayerError = groupPlayerError;
    this.hasPlayableGroup = hasPlayableGroup;
    this.ibIconFav = ibIconFav;
    this.ibIconMore = ibIconMore;
    this.ibIconPlay = ibIconPlay;
    this.ibIconPro = ibIconPro;
    this.ivPlayableIcon = ivPlayableIcon;
    this.parentBottom = parentBottom;
    this.parentEnd = parentEnd;
    this.parentMidYy = parentMidYy;
    this.parentStart = parentStart;
    this.parentTop = parentTop;
    this.playerErrorBackground = playerErrorBackground;
    this.playerErrorDescription = playerErrorDescription;
    this.playerErrorIcon = playerErrorIcon;
    this.playerErrorTextBackground = playerErrorTextBackground;
    this.textContainer = textContainer;
    this.textContainerBackground = textContainerBackground;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrFragmentMiniplayerV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach set to false makes the inflater return the layout's own ConstraintLayout root rather
    // than parent, which bind needs. Parent only shapes the layout parameters unless
    // attachToParent is true, and then it must be non-null for addView.
    View root = inflater.inflate(R.layout.cr_fragment_miniplayer_v2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrFragmentMiniplayerV2Binding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Lookups follow the field order, from anim_is_playing_success first to tv_title last. A null
    // at any step breaks out with id still holding that step's id. For example, if both parent_end
    // and tv_title were absent, the exception would name parent_end, because it is checked first.
    missingId: {
      id = R.id.anim_is_playing_success;
      LottieAnimationView animIsPlayingSuccess = ViewBindings.findChildViewById(rootView, id);
      if (animIsPlayingSuccess == null) {
        break missingId;
      }

      id = R.id.anim_play_started_once;
      LottieAnimationView animPlayStartedOnce = ViewBindings.findChildViewById(rootView, id);
      if (animPlayStartedOnce == null) {
        break missingId;
      }

      id = R.id.fl_playable_icon_container;
      CardView flPlayableIconContainer = ViewBindings.findChildViewById(rootView, id);
      if (flPlayableIconContainer == null) {
        break missingId;
      }

      id = R.id.group_player_error;
      Group groupPlayerError = ViewBindings.findChildViewById(rootView, id);
      if (groupPlayerError == null) {
        break missingId;
      }

      id = R.id.has_playable_group;
      Group hasPlayableGroup = ViewBindings.findChildViewById(rootView, id);
      if (hasPlayableGroup == null) {
        break missingId;
      }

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

      id = R.id.ib_icon_pro;
      ImageButton ibIconPro = ViewBindings.findChildViewById(rootView, id);
      if (ibIconPro == null) {
        break missingId;
      }

      id = R.id.iv_playable_icon;
      ShapeableImageView ivPlayableIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayableIcon == null) {
        break missingId;
      }

      id = R.id.parent_bottom;
      // Guidelines are checked like visible views. A layout without any one of the five parent_*
      // guidelines fails here instead of producing a binding with a null field.
      Guideline parentBottom = ViewBindings.findChildViewById(rootView, id);
      if (parentBottom == null) {
        break missingId;
      }

      id = R.id.parent_end;
      Guideline parentEnd = ViewBindings.findChildViewById(rootView, id);
      if (parentEnd == null) {
        break missingId;
      }

      id = R.id.parent_mid_yy;
      Guideline parentMidYy = ViewBindings.findChildViewById(rootView, id);
      if (parentMidYy == null) {
        break missingId;
      }

      id = R.id.parent_start;
      Guideline parentStart = ViewBindings.findChildViewById(rootView, id);
      if (parentStart == null) {
        break missingId;
      }

      id = R.id.parent_top;
      Guideline parentTop = ViewBindings.findChildViewById(rootView, id);
      if (parentTop == null) {
        break missingId;
      }

      id = R.id.player_error_background;
      ImageView playerErrorBackground = ViewBindings.findChildViewById(rootView, id);
      if (playerErrorBackground == null) {
        break missingId;
      }

      id = R.id.player_error_description;
      TextView playerErrorDescription = ViewBindings.findChildViewById(rootView, id);
      if (playerErrorDescription == null) {
        break missingId;
      }

      id = R.id.player_error_icon;
      ImageView playerErrorIcon = ViewBindings.findChildViewById(rootView, id);
      if (playerErrorIcon == null) {
        break missingId;
      }

      id = R.id.player_error_text_background;
      ImageView playerErrorTextBackground = ViewBindings.findChildViewById(rootView, id);
      if (playerErrorTextBackground == null) {
        break missingId;
      }

      id = R.id.text_container;
      LinearLayout textContainer = ViewBindings.findChildViewById(rootView, id);
      if (textContainer == null) {
        break missingId;
      }

      id = R.id.text_container_background;
      ImageView textContainerBackground = ViewBindings.findChildViewById(rootView, id);
      if (textContainerBackground == null) {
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

      // The views are passed in field order so each lookup lands in its same-named field. The cast
      // throws ClassCastException if the layout root is not a ConstraintLayout.
      return new CrFragmentMiniplayerV2Binding((ConstraintLayout) rootView, animIsPlayingSuccess,
          animPlayStartedOnce, flPlayableIconContainer, groupPlayerError, hasPlayableGroup,
          ibIconFav, ibIconMore, ibIconPlay, ibIconPro, ivPlayableIcon, parentBottom, parentEnd,
          parentMidYy, parentStart, parentTop, playerErrorBackground, playerErrorDescription,
          playerErrorIcon, playerErrorTextBackground, textContainer, textContainerBackground,
          tvSubtitle, tvTitle);
    }
    // getResourceName converts the numeric id into its package:type/name form, so the message
    // names the view. The exception is a NullPointerException even though no null was
    // dereferenced.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
