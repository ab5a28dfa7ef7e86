/*
 * Binds a FrameLayout root holding a TextClock and an AppCompatTextView, both required. There is
 * no inflate method, so an instance is only made by passing an existing root view to bind.
 */
package com.tordato.countryradios.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextClock;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordato.countryradios.R;

public final class IncludeClockModeBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextClock invisibleClock;

  @NonNull
  public final AppCompatTextView realClock;

  public IncludeClockModeBinding(@NonNull FrameLayout rootView,
      @NonNull TextClock invisibleClock, @NonNull AppCompatTextView realClock) {
    this.rootView = rootView;
    this.invisibleClock = invisibleClock;
    this.realClock = realClock;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeClockModeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The TextClock is looked up before the text view, so if both are missing the error names
      // invisible_clock.
      id = R.id.invisible_clock;
      TextClock invisibleClock = ViewBindings.findChildViewById(rootView, id);
      if (invisibleClock == null) {
        break missingId;
      }

      id = R.id.real_clock;
      AppCompatTextView realClock = ViewBindings.findChildViewById(rootView, id);
      if (realClock == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a FrameLayout. Any other root type fails
      // here with a ClassCastException, after both lookups have already succeeded.
      return new IncludeClockModeBinding((FrameLayout) rootView, invisibleClock, realClock);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
