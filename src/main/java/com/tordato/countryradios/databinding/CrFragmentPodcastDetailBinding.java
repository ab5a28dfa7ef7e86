/*
 * Gives typed access to the seven required views of the podcast detail layout. inflate builds the
 * view tree from the layout and passes its root to bind. bind looks up each view by id in a fixed
 * order and stops at the first one it can't find. The constructor sets every field once, so a
 * binding keeps the same views for its whole lifetime. getRoot returns the RelativeLayout that the
 * caller attaches or returns as a fragment's view.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.tordato.countryradios.R;

/**
 * Binds the podcast detail screen: toolbar, header with artwork and description, episodes, progress and message (layout cr_fragment_podcast_detail).
 */
public final class CrFragmentPodcastDetailBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final ImageView ivPodcastIcon;

  @NonNull
  public final TextView tvPodcastDescription;

  @NonNull
  public final RecyclerView rvEpisodes;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final TextView tvMessage;

  public CrFragmentPodcastDetailBinding(@NonNull RelativeLayout rootView, @NonNull Toolbar toolbar, @NonNull LinearLayout headerLayout, @NonNull ImageView ivPodcastIcon, @NonNull TextView tvPodcastDescription, @NonNull RecyclerView rvEpisodes, @NonNull ProgressBar pbLoading, @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.headerLayout = headerLayout;
    this.ivPodcastIcon = ivPodcastIcon;
    this.tvPodcastDescription = tvPodcastDescription;
    this.rvEpisodes = rvEpisodes;
    this.pbLoading = pbLoading;
    this.tvMessage = tvMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrFragmentPodcastDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent. The root's own layout_ size attributes get no LayoutParams, and the
    // root is left detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CrFragmentPodcastDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root rather than parent. parent
    // still supplies the LayoutParams, and attaching is done separately below.
    View root = inflater.inflate(R.layout.cr_fragment_podcast_detail, parent, false);
    // A true flag needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrFragmentPodcastDetailBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of the block with id still holding the missing view's id, and
    // the code after the block reports it. Reaching the return means all seven views were found.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.header_layout;
      LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.iv_podcast_icon;
      ImageView ivPodcastIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPodcastIcon == null) {
        break missingId;
      }

      id = R.id.tv_podcast_description;
      TextView tvPodcastDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvPodcastDescription == null) {
        break missingId;
      }

      id = R.id.rv_episodes;
      RecyclerView rvEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (rvEpisodes == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here, after all the lookups
      // have succeeded.
      return new CrFragmentPodcastDetailBinding((RelativeLayout) rootView, toolbar, headerLayout, ivPodcastIcon, tvPodcastDescription, rvEpisodes, pbLoading, tvMessage);
    }
    // getResourceName gives the full resource name. For example, if only the message view is
    // absent, it gives com.tordato.countryradios:id/tv_message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
