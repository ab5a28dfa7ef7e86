/*
 * Binds a RelativeLayout root that carries an on/off switch, a time button, a title, a weekdays
 * container and one ToggleButton per day of the week. There is no inflate method; bind takes an
 * existing root, finds all eleven children and passes them to the constructor. The constructor's
 * parameters and the fields run in alphabetical order of their names rather than calendar order.
 * Any missing child stops the search and raises an exception naming that id.
 */
package com.tordato.countryradios.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordato.countryradios.R;

public final class PreferenceAlarmBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final SwitchCompat alarmOnOff;

  @NonNull
  public final Button alarmTime;

  @NonNull
  public final ToggleButton friday;

  @NonNull
  public final ToggleButton monday;

  @NonNull
  public final ToggleButton saturday;

  @NonNull
  public final ToggleButton sunday;

  @NonNull
  public final ToggleButton thursday;

  /**
   * This view is resolved from the platform id android.R.id.title, not an app id, so the layout
   * must give this TextView that framework id.
   */
  @NonNull
  public final TextView title;

  @NonNull
  public final ToggleButton tuesday;

  @NonNull
  public final ToggleButton wednesday;

  /**
   * The day toggles are separate fields; this container is bound as well, but the code here does
   * not check whether the toggles sit inside it.
   */
  @NonNull
  public final LinearLayout weekdays;

  public PreferenceAlarmBinding(@NonNull RelativeLayout rootView,
      @NonNull SwitchCompat alarmOnOff, @NonNull Button alarmTime, @NonNull ToggleButton friday,
      @NonNull ToggleButton monday, @NonNull ToggleButton saturday, @NonNull ToggleButton sunday,
      @NonNull ToggleButton thursday, @NonNull TextView title, @NonNull ToggleButton tuesday,
      @NonNull ToggleButton wednesday, @NonNull LinearLayout weekdays) {
    this.rootView = rootView;
    this.alarmOnOff = alarmOnOff;
    this.alarmTime = alarmTime;
    this.friday = friday;
    this.monday = monday;
    this.saturday = saturday;
    this.sunday = sunday;
    this.thursday = thursday;
    this.title = title;
    this.tuesday = tuesday;
    this.wednesday = wednesday;
    this.weekdays = weekdays;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceAlarmBinding bind(@NonNull View rootView) {
    int id;
    // Lookups follow the same alphabetical order as the constructor, so if both the monday and
    // sunday toggles were missing, monday would be reported because it is searched first.
    missingId: {
      id = R.id.alarm_on_off;
      SwitchCompat alarmOnOff = ViewBindings.findChildViewById(rootView, id);
      if (alarmOnOff == null) {
        break missingId;
      }

      id = R.id.alarm_time;
      Button alarmTime = ViewBindings.findChildViewById(rootView, id);
      if (alarmTime == null) {
        break missingId;
      }

      id = R.id.friday;
      ToggleButton friday = ViewBindings.findChildViewById(rootView, id);
      if (friday == null) {
        break missingId;
      }

      id = R.id.monday;
      ToggleButton monday = ViewBindings.findChildViewById(rootView, id);
      if (monday == null) {
        break missingId;
      }

      id = R.id.saturday;
      ToggleButton saturday = ViewBindings.findChildViewById(rootView, id);
      if (saturday == null) {
        break missingId;
      }

      id = R.id.sunday;
      ToggleButton sunday = ViewBindings.findChildViewById(rootView, id);
      if (sunday == null) {
        break missingId;
      }

      id = R.id.thursday;
      ToggleButton thursday = ViewBindings.findChildViewById(rootView, id);
      if (thursday == null) {
        break missingId;
      }

      // This is the one framework id among the lookups. A layout that uses an app-defined title id
      // instead would fail here and report android:id/title.
      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tuesday;
      ToggleButton tuesday = ViewBindings.findChildViewById(rootView, id);
      if (tuesday == null) {
        break missingId;
      }

      id = R.id.wednesday;
      ToggleButton wednesday = ViewBindings.findChildViewById(rootView, id);
      if (wednesday == null) {
        break missingId;
      }

      id = R.id.weekdays;
      LinearLayout weekdays = ViewBindings.findChildViewById(rootView, id);
      if (weekdays == null) {
        break missingId;
      }

      // The arguments must match the constructor's order exactly. Because several of them are
      // ToggleButtons of the same type, swapping two days would still compile and silently bind
      // the wrong view.
      return new PreferenceAlarmBinding((RelativeLayout) rootView, alarmOnOff, alarmTime, friday,
          monday, saturday, sunday, thursday, title, tuesday, wednesday, weekdays);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
