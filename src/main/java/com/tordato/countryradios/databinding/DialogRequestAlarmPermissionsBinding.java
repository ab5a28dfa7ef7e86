/*
 * Wraps the dialog_request_alarm_permissions layout, exposing its ConstraintLayout root, a
 * call-to-action button, a description text and a title text as final fields. Only the
 * three-argument inflate is offered: it inflates detached, optionally adds the root to the parent,
 * and hands the root to bind. bind resolves the three children by id and throws if any is absent,
 * so a constructed binding never holds a null view.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordato.countryradios.R;

public final class DialogRequestAlarmPermissionsBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Button alarmCta;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView screenTitle;

  public DialogRequestAlarmPermissionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button alarmCta, @NonNull TextView description, @NonNull TextView screenTitle) {
    this.rootView = rootView;
    this.alarmCta = alarmCta;
    this.description = description;
    this.screenTitle = screenTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRequestAlarmPermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and adding the root manually below keeps the return value as the inflated
    // root, which bind then casts to ConstraintLayout.
    View root = inflater.inflate(R.layout.dialog_request_alarm_permissions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRequestAlarmPermissionsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.alarm_cta;
      Button alarmCta = ViewBindings.findChildViewById(rootView, id);
      if (alarmCta == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.screen_title;
      TextView screenTitle = ViewBindings.findChildViewById(rootView, id);
      if (screenTitle == null) {
        break missingId;
      }

      return new DialogRequestAlarmPermissionsBinding((ConstraintLayout) rootView, alarmCta,
          description, screenTitle);
    }
    // This line is reached only through a break. The resource name of the first id that failed
    // goes into the exception message, and the cast on the success path requires the root itself
    // to be a ConstraintLayout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
