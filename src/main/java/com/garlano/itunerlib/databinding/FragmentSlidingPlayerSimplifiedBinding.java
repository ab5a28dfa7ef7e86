/*
 * Binds the fragment_sliding_player_simplified layout, whose RelativeLayout root holds a close
 * button, a background image and a nested player_detail view. bind finds the two direct views,
 * then passes the nested view to FragmentSlidingPlayerDetailSimplifiedBinding.bind. One call
 * therefore yields both bindings or throws. inflate builds the tree and hands its root to bind.
 */
package com.garlano.itunerlib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlano.itunerlib.R;

public final class FragmentSlidingPlayerSimplifiedBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton ibSpIconClose;

  @NonNull
  public final ImageView ivSpBlurredBg;

  /**
   * Built from the player_detail view inside this layout, so its getRoot returns that nested
   * LinearLayout, not this binding's root.
   */
  @NonNull
  public final FragmentSlidingPlayerDetailSimplifiedBinding playerDetail;

  private FragmentSlidingPlayerSimplifiedBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton ibSpIconClose, @NonNull ImageView ivSpBlurredBg,
      @NonNull FragmentSlidingPlayerDetailSimplifiedBinding playerDetail) {
    this.rootView = rootView;
    this.ibSpIconClose = ibSpIconClose;
    this.ivSpBlurredBg = ivSpBlurredBg;
    this.playerDetail = playerDetail;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSlidingPlayerSimplifiedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSlidingPlayerSimplifiedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the returned view is the layout root that bind casts to
    // RelativeLayout. parent must be non-null when attachToParent is true, because addView is
    // called on it.
    View root = inflater.inflate(R.layout.fragment_sliding_player_simplified, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSlidingPlayerSimplifiedBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ib_sp_icon_close;
      ImageButton ibSpIconClose = ViewBindings.findChildViewById(rootView, id);
      if (ibSpIconClose == null) {
        break missingId;
      }

      id = R.id.iv_sp_blurred_bg;
      ImageView ivSpBlurredBg = ViewBindings.findChildViewById(rootView, id);
      if (ivSpBlurredBg == null) {
        break missingId;
      }

      id = R.id.player_detail;
      // This is found as a plain View because the nested binding does its own typed lookups and
      // the LinearLayout cast.
      View playerDetail = ViewBindings.findChildViewById(rootView, id);
      if (playerDetail == null) {
        break missingId;
      }
      // A child missing inside player_detail is not reported through this method's message. The
      // nested bind throws its own NullPointerException naming that child's id.
      FragmentSlidingPlayerDetailSimplifiedBinding binding_playerDetail = FragmentSlidingPlayerDetailSimplifiedBinding.bind(playerDetail);

      return new FragmentSlidingPlayerSimplifiedBinding((RelativeLayout) rootView, ibSpIconClose,
          ivSpBlurredBg, binding_playerDetail);
    }
    // At this point id holds whichever of ib_sp_icon_close, iv_sp_blurred_bg or player_detail was
    // absent, and it is turned into its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
