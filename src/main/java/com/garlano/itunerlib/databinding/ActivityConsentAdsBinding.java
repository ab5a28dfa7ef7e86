/*
 * Gives typed access to the eleven views of the activity_consent_ads layout: the root FrameLayout,
 * two consent buttons, two LinearLayout containers, a ProgressBar and five TextViews. Both inflate
 * overloads end in bind. bind finds each child by id in a fixed order and either builds the
 * instance from all ten children or throws a NullPointerException naming the first id that was not
 * found.
 */
package com.garlano.itunerlib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlano.itunerlib.R;

public final class ActivityConsentAdsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnConsentNo;

  @NonNull
  public final Button btnConsentYes;

  @NonNull
  public final LinearLayout crConsentButtons;

  @NonNull
  public final LinearLayout crConsentLayout;

  @NonNull
  public final ProgressBar pbConsentLoading;

  @NonNull
  public final TextView tvMessageFirst;

  @NonNull
  public final TextView tvMessageLink;

  @NonNull
  public final TextView tvMessageSecond;

  @NonNull
  public final TextView tvMessageThird;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private so that instances come only from bind, after every reference has been checked
   * non-null.
   */
  private ActivityConsentAdsBinding(@NonNull FrameLayout rootView, @NonNull Button btnConsentNo,
      @NonNull Button btnConsentYes, @NonNull LinearLayout crConsentButtons,
      @NonNull LinearLayout crConsentLayout, @NonNull ProgressBar pbConsentLoading,
      @NonNull TextView tvMessageFirst, @NonNull TextView tvMessageLink,
      @NonNull TextView tvMessageSecond, @NonNull TextView tvMessageThird,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnConsentNo = btnConsentNo;
    this.btnConsentYes = btnConsentYes;
    this.crConsentButtons = crConsentButtons;
    this.crConsentLayout = crConsentLayout;
    this.pbConsentLoading = pbConsentLoading;
    this.tvMessageFirst = tvMessageFirst;
    this.tvMessageLink = tvMessageLink;
    this.tvMessageSecond = tvMessageSecond;
    this.tvMessageThird = tvMessageThird;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConsentAdsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConsentAdsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToParent false lets the inflater build the root's layout params
    // from the parent without adding it. A true flag then adds the root explicitly, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_consent_ads, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConsentAdsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the missing view.
    int id;
    // Any failed lookup breaks out of this labeled block with id still holding that lookup,
    // skipping the return and reaching the throw below.
    missingId: {
      id = R.id.btn_consent_no;
      // The lookups run top to bottom, so when several views are absent the error names the
      // earliest, starting with btn_consent_no.
      Button btnConsentNo = ViewBindings.findChildViewById(rootView, id);
      if (btnConsentNo == null) {
        break missingId;
      }

      id = R.id.btn_consent_yes;
      Button btnConsentYes = ViewBindings.findChildViewById(rootView, id);
      if (btnConsentYes == null) {
        break missingId;
      }

      id = R.id.cr_consent_buttons;
      LinearLayout crConsentButtons = ViewBindings.findChildViewById(rootView, id);
      if (crConsentButtons == null) {
        break missingId;
      }

      id = R.id.cr_consent_layout;
      LinearLayout crConsentLayout = ViewBindings.findChildViewById(rootView, id);
      if (crConsentLayout == null) {
        break missingId;
      }

      id = R.id.pb_consent_loading;
      ProgressBar pbConsentLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbConsentLoading == null) {
        break missingId;
      }

      id = R.id.tv_message_first;
      TextView tvMessageFirst = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageFirst == null) {
        break missingId;
      }

      id = R.id.tv_message_link;
      TextView tvMessageLink = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageLink == null) {
        break missingId;
      }

      id = R.id.tv_message_second;
      TextView tvMessageSecond = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageSecond == null) {
        break missingId;
      }

      id = R.id.tv_message_third;
      TextView tvMessageThird = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageThird == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so a layout whose root is another view type fails here
      // with a ClassCastException even when every child was found.
      return new ActivityConsentAdsBinding((FrameLayout) rootView, btnConsentNo, btnConsentYes,
          crConsentButtons, crConsentLayout, pbConsentLoading, tvMessageFirst, tvMessageLink,
          tvMessageSecond, tvMessageThird, tvTitle);
    }
    // Turns the numeric id into its full resource name for the message, e.g. one ending in
    // id/tv_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
