/*
 * Holds typed references to the alarm layout's root and its seven views. The inflate overloads
 * inflate the layout and delegate to bind, which looks up each required view by id. bind returns a
 * binding only when all seven are found, and otherwise throws with the name of the first id that
 * is missing.
 */
package com.garlano.itunerlib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlano.itunerlib.R;

/**
 * Binding for the alarm screen: blurred background, artwork, title, subtitle and the dismiss,
 * snooze and keep-playing buttons.
 */
public final class ActivityAlarmBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivSpBlurredBg;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final Button btnDismissAlarm;

  @NonNull
  public final Button btnSnoozeAlarm;

  @NonNull
  public final Button btnKeepPlaying;

  private ActivityAlarmBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivSpBlurredBg,
      @NonNull ImageView ivIcon, @NonNull TextView tvTitle, @NonNull TextView tvSubtitle,
      @NonNull Button btnDismissAlarm, @NonNull Button btnSnoozeAlarm, @NonNull Button btnKeepPlaying) {
    this.rootView = rootView;
    this.ivSpBlurredBg = ivSpBlurredBg;
    this.ivIcon = ivIcon;
    this.tvTitle = tvTitle;
    this.tvSubtitle = tvSubtitle;
    this.btnDismissAlarm = btnDismissAlarm;
    this.btnSnoozeAlarm = btnSnoozeAlarm;
    this.btnKeepPlaying = btnKeepPlaying;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAlarmBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the root's own layout attributes are not
    // resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and adds the view afterwards, so the result is always the
    // inflated root rather than the parent; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_alarm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAlarmBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets each failed lookup jump straight to the error. id always holds the
    // last id tried, so the message names the view that is missing.
    missingId: {
      id = R.id.iv_sp_blurred_bg;
      // The views are looked up in a fixed order, and the first one not found ends the search.
      ImageView ivSpBlurredBg = ViewBindings.findChildViewById(rootView, id);
      if (ivSpBlurredBg == null) {
        break missingId;
      }
      id = R.id.iv_icon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }
      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }
      id = R.id.tv_subtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }
      id = R.id.btn_dismiss_alarm;
      Button btnDismissAlarm = ViewBindings.findChildViewById(rootView, id);
      if (btnDismissAlarm == null) {
        break missingId;
      }
      id = R.id.btn_snooze_alarm;
      Button btnSnoozeAlarm = ViewBindings.findChildViewById(rootView, id);
      if (btnSnoozeAlarm == null) {
        break missingId;
      }
      id = R.id.btn_keep_playing;
      Button btnKeepPlaying = ViewBindings.findChildViewById(rootView, id);
      if (btnKeepPlaying == null) {
        break missingId;
      }
      // The root is cast to RelativeLayout, so the layout's root view must be one.
      return new ActivityAlarmBinding((RelativeLayout) rootView, ivSpBlurredBg, ivIcon, tvTitle,
          tvSubtitle, btnDismissAlarm, btnSnoozeAlarm, btnKeepPlaying);
    }
    // Turns the numeric id into its resource name so that the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
