/*
 * Binds the preference_sleep_timer_dialog layout: a ConstraintLayout root with a minutes label and
 * a NumberPicker. The one-argument inflate passes a null parent and false, so it always yields a
 * detached root, while the three-argument form can attach it. Both forms end in bind, which
 * requires both children.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordato.countryradios.R;

public final class PreferenceSleepTimerDialogBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView minutesLabel;

  @NonNull
  public final NumberPicker number;

  public PreferenceSleepTimerDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView minutesLabel, @NonNull NumberPicker number) {
    this.rootView = rootView;
    this.minutesLabel = minutesLabel;
    this.number = number;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceSleepTimerDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // The null parent is never dereferenced because attachToParent is false, so the layout is
    // inflated without parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceSleepTimerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.preference_sleep_timer_dialog, parent, false);
    if (attachToParent) {
      // Calling with attachToParent true and a null parent fails here with a NullPointerException
      // before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceSleepTimerDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.minutes_label;
      TextView minutesLabel = ViewBindings.findChildViewById(rootView, id);
      if (minutesLabel == null) {
        break missingId;
      }

      // The picker is looked up after the label, so a layout missing both reports minutes_label.
      id = R.id.number;
      NumberPicker number = ViewBindings.findChildViewById(rootView, id);
      if (number == null) {
        break missingId;
      }

      return new PreferenceSleepTimerDialogBinding((ConstraintLayout) rootView, minutesLabel,
          number);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
