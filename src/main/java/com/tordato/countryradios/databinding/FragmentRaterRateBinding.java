/*
 * Binds the fragment_rater_rate layout: a RelativeLayout root with a stars container, a separator,
 * a question text and two answer texts. It follows the same shape as the enjoy-step binding,
 * except that a LinearLayout takes the icon's place. It shares the separator, tv_rater_no,
 * tv_rater_question and tv_rater_yes ids with that binding. Instances come from inflate, which
 * ends in bind, or from bind directly.
 */
package com.tordato.countryradios.databinding;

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

import com.tordato.countryradios.R;

public final class FragmentRaterRateBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  /**
   * Children of this container have no fields of their own, so code must reach them through the
   * container.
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

  public FragmentRaterRateBinding(@NonNull RelativeLayout rootView,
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
  public static FragmentRaterRateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached and added afterwards only on request, so a null parent is
    // acceptable unless attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_rater_rate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRaterRateBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The stars container is checked first, so a layout lacking it reports rater_stars_container
      // even if later views are also missing.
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

      return new FragmentRaterRateBinding((RelativeLayout) rootView, raterStarsContainer, separator,
          tvRaterNo, tvRaterQuestion, tvRaterYes);
    }
    // The message uses the resource's full name rather than the raw integer id, so the failure
    // reads as a named view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
