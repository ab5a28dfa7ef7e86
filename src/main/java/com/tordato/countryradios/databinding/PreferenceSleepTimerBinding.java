/*
 * Binds a ConstraintLayout root holding a play/pause image button, a duration button, a text for
 * the stop time and a title. It offers only bind, which searches the four children in field order.
 * bind builds the binding once all four are present, or throws naming the first missing id.
 */
package com.tordato.countryradios.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordato.countryradios.R;

public final class PreferenceSleepTimerBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton playPauseButton;

  @NonNull
  public final Button sleepTimerDuration;

  @NonNull
  public final TextView stoppingAt;

  /**
   * As in the alarm preference binding, this title uses the platform id android.R.id.title rather
   * than an app id.
   */
  @NonNull
  public final TextView title;

  public PreferenceSleepTimerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton playPauseButton, @NonNull Button sleepTimerDuration,
      @NonNull TextView stoppingAt, @NonNull TextView title) {
    this.rootView = rootView;
    this.playPauseButton = playPauseButton;
    this.sleepTimerDuration = sleepTimerDuration;
    this.stoppingAt = stoppingAt;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceSleepTimerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.play_pause_button;
      ImageButton playPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      id = R.id.sleep_timer_duration;
      Button sleepTimerDuration = ViewBindings.findChildViewById(rootView, id);
      if (sleepTimerDuration == null) {
        break missingId;
      }

      id = R.id.stopping_at;
      TextView stoppingAt = ViewBindings.findChildViewById(rootView, id);
      if (stoppingAt == null) {
        break missingId;
      }

      // If the layout lacks the framework title id, the reported name is that framework resource's
      // name, not an app one.
      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after all four lookups pass.
      return new PreferenceSleepTimerBinding((ConstraintLayout) rootView, playPauseButton,
          sleepTimerDuration, stoppingAt, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
