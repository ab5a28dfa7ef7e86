/*
 * Binds notification_expanded, a RelativeLayout root with eight required views: close and
 * play/pause buttons, a cover image, a loading ProgressBar, title and subtitle texts, and the
 * controls and text_container layouts. inflate creates the tree with attachToRoot false and passes
 * its root to bind. bind looks the ids up in a fixed order, from close through title. It returns a
 * binding only if each view exists with its declared type, and otherwise throws, reporting only
 * the first missing id.
 */
package com.garlano.itunerlib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlano.itunerlib.R;

public final class NotificationExpandedBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton close;

  /**
   * The view at controls must be a RelativeLayout or a subclass for bind to succeed.
   */
  @NonNull
  public final RelativeLayout controls;

  @NonNull
  public final ImageView coverart;

  /**
   * bind requires this view even when the layout marks it gone, because lookup by id ignores
   * visibility.
   */
  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final ImageButton playPause;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final LinearLayout textContainer;

  @NonNull
  public final TextView title;

  /**
   * The constructor is private, so instances come only from bind, after all eight views were found
   * non-null.
   */
  private NotificationExpandedBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton close, @NonNull RelativeLayout controls, @NonNull ImageView coverart,
      @NonNull ProgressBar pbLoading, @NonNull ImageButton playPause, @NonNull TextView subtitle,
      @NonNull LinearLayout textContainer, @NonNull TextView title) {
    this.rootView = rootView;
    this.close = close;
    this.controls = controls;
    this.coverart = coverart;
    this.pbLoading = pbLoading;
    this.playPause = playPause;
    this.subtitle = subtitle;
    this.textContainer = textContainer;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationExpandedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, because addView is called on it. The root
   * is added before bind runs, so it stays attached if bind throws.
   */
  @NonNull
  public static NotificationExpandedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.notification_expanded, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationExpandedBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is reassigned before each lookup, so at a break it names the absent view. For instance,
    // if pb_loading is missing, then close, controls and coverart were found, and play_pause,
    // subtitle, text_container and title are never searched.
    missingId: {
      id = R.id.close;
      ImageButton close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.controls;
      RelativeLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.coverart;
      ImageView coverart = ViewBindings.findChildViewById(rootView, id);
      if (coverart == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.play_pause;
      ImageButton playPause = ViewBindings.findChildViewById(rootView, id);
      if (playPause == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.text_container;
      LinearLayout textContainer = ViewBindings.findChildViewById(rootView, id);
      if (textContainer == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // This is reached only when all eight views are present. The RelativeLayout cast runs last,
      // so a root of another type throws ClassCastException here.
      return new NotificationExpandedBinding((RelativeLayout) rootView, close, controls, coverart,
          pbLoading, playPause, subtitle, textContainer, title);
    }
    // getResourceName converts the numeric id to its package:type/entry name so the message
    // identifies the view. The failure surfaces as a NullPointerException, not as a checked
    // exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
