/*
 * Binds fragment_rater_enjoy, a RelativeLayout root with an ImageView, a plain View separator and
 * three TextViews for the question and the yes and no answers. inflate inflates without attaching,
 * adds the root to the parent itself when attachToParent is true, then calls bind. bind checks
 * iv_rater_icon, separator, tv_rater_no, tv_rater_question and tv_rater_yes in that order and
 * throws a NullPointerException naming the first absent id.
 */
package com.garlano.itunerlib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlano.itunerlib.R;

public final class FragmentRaterEnjoyBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivRaterIcon;

  /**
   * Typed as plain View, so any view class carrying the separator id satisfies the lookup.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final TextView tvRaterNo;

  @NonNull
  public final TextView tvRaterQuestion;

  @NonNull
  public final TextView tvRaterYes;

  /**
   * Private; only bind creates instances, after all five children are found non-null.
   */
  private FragmentRaterEnjoyBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView ivRaterIcon, @NonNull View separator, @NonNull TextView tvRaterNo,
      @NonNull TextView tvRaterQuestion, @NonNull TextView tvRaterYes) {
    this.rootView = rootView;
    this.ivRaterIcon = ivRaterIcon;
    this.separator = separator;
    this.tvRaterNo = tvRaterNo;
    this.tvRaterQuestion = tvRaterQuestion;
    this.tvRaterYes = tvRaterYes;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRaterEnjoyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRaterEnjoyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_rater_enjoy, parent, false);
    // A true flag with a null parent fails on this addView call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRaterEnjoyBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the missing view.
    int id;
    missingId: {
      id = R.id.iv_rater_icon;
      ImageView ivRaterIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivRaterIcon == null) {
        break missingId;
      }

      // FragmentRaterRateBinding looks up the same separator, tv_rater_no, tv_rater_question and
      // tv_rater_yes ids, so both layouts must define them for their bind calls to succeed.
      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.tv_rater_no;
      TextView tvRaterNo = ViewBindings.findChildViewById(rootView, id);
      if (tvRaterNo == null) {
        break missingId;
      }

      id = R.id.tv_rater_question;
      TextView tvRaterQuestion = ViewBindings.findChildViewById(rootView, id);
      if (tvRaterQuestion == null) {
        break missingId;
      }

      id = R.id.tv_rater_yes;
      TextView tvRaterYes = ViewBindings.findChildViewById(rootView, id);
      if (tvRaterYes == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root; any other root type throws ClassCastException.
      return new FragmentRaterEnjoyBinding((RelativeLayout) rootView, ivRaterIcon, separator,
          tvRaterNo, tvRaterQuestion, tvRaterYes);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
