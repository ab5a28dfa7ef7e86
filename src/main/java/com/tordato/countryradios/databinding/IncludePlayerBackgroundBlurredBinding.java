/*
 * Wraps a FrameLayout root and its single required ImageView, and is built only through bind from
 * an existing view.
 */
package com.tordato.countryradios.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordato.countryradios.R;

public final class IncludePlayerBackgroundBlurredBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ImageView ivBlurred;

  public IncludePlayerBackgroundBlurredBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView ivBlurred) {
    this.rootView = rootView;
    this.ivBlurred = ivBlurred;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludePlayerBackgroundBlurredBinding bind(@NonNull View rootView) {
    String missingId;
    int id;

    // With just one child to find, the lookup throws inline instead of using a labeled block; the
    // message carries the resource name of iv_blurred.
    id = R.id.iv_blurred;
    ImageView ivBlurred = ViewBindings.findChildViewById(rootView, id);
    if (ivBlurred == null) {
      missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // Reached only when the image view exists, so both fields are non-null for every instance.
    return new IncludePlayerBackgroundBlurredBinding((FrameLayout) rootView, ivBlurred);
  }
}
