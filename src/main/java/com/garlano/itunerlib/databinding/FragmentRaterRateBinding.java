/*
 * Binds fragment_rater_rate, a RelativeLayout root with a LinearLayout rater_stars_container, a
 * View separator and three TextViews for the question and the yes and no answers. It matches
 * FragmentRaterEnjoyBinding, except that the stars container takes the icon's place as the first
 * lookup. inflate inflates detached, adds the root to the parent only when attachToParent is true,
 * and calls bind. bind throws a NullPointerException naming the first absent id.
 */
package com.garlano.itunerlib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlano.itunerlib.R;

public final class FragmentRaterRateBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Checked first in bind, so a layout missing it reports rater_stars_container even when other
   * views are also missing.
   */
  @NonNull
  public final LinearLayout raterStarsContainer;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView tvRaterNo;

  @NonNull
  public final TextView tvRaterQuestion;

  @NonNull
  public final TextView tvRaterYes;

  /**
   * Private; only bind calls it, after every child lookup has succeeded.
   */
  private FragmentRaterRateBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout raterStarsContainer, @NonNull View separator,
      @NonNull TextView tvRaterNo, @NonNull TextView tvRaterQuestion,
      @NonNull TextView tvRaterYes) {
    this.rootView = rootView;
    this.raterStarsContainer = raterStarsContainer;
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
  public static FragmentRaterRateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRaterRateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent gives the root layout params from it without attaching. attachToParent true
    // then calls addView and so needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_rater_rate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRaterRateBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the missing view.
    int id;
    // A failed lookup breaks out of this block with id still set to it, skipping the return.
    missingId: {
      id = R.id.rater_stars_container;
      LinearLayout raterStarsContainer = ViewBindings.findChildViewById(rootView, id);
      if (raterStarsContainer == null) {
        break missingId;
      }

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

      // Casts the root to RelativeLayout; another root type throws ClassCastException.
      return new FragmentRaterRateBinding((RelativeLayout) rootView, raterStarsContainer, separator,
          tvRaterNo, tvRaterQuestion, tvRaterYes);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
