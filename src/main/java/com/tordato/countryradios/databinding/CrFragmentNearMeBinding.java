/*
 * Binds the cr_fragment_near_me layout, a ConstraintLayout root with eight required child views.
 * These are a Button and its CardView wrapper, a constraint Group, an AppCompatImageView, a
 * ProgressBar, a RecyclerView, a CoordinatorLayout and a TextView. inflate creates the tree from
 * that layout and passes the root to bind. bind finds each id in turn and builds the binding only
 * when all eight views are present; otherwise it throws naming the first missing id.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordato.countryradios.R;

public final class CrFragmentNearMeBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Button btnFirstTime;

  @NonNull
  public final CardView btnFirstTimeWrapper;

  /**
   * A Group sets the visibility of every view it references, so showing or hiding
   * groupErrorMessage can override visibility set on those views one by one.
   */
  @NonNull
  public final Group groupErrorMessage;

  @NonNull
  public final AppCompatImageView ivMessageIcon;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final RecyclerView rvList;

  /**
   * snackbarRoot is a CoordinatorLayout found under the ConstraintLayout root by its own id. It is
   * a separate field and not the binding's root.
   */
  @NonNull
  public final CoordinatorLayout snackbarRoot;

  @NonNull
  public final TextView tvMessage;

  /**
   * The constructor only stores its arguments; bind is where each view's presence is checked.
   */
  public CrFragmentNearMeBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnFirstTime,
      @NonNull CardView btnFirstTimeWrapper, @NonNull Group groupErrorMessage,
      @NonNull AppCompatImageView ivMessageIcon, @NonNull ProgressBar pbLoading,
      @NonNull RecyclerView rvList, @NonNull CoordinatorLayout snackbarRoot,
      @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.btnFirstTime = btnFirstTime;
    this.btnFirstTimeWrapper = btnFirstTimeWrapper;
    this.groupErrorMessage = groupErrorMessage;
    this.ivMessageIcon = ivMessageIcon;
    this.pbLoading = pbLoading;
    this.rvList = rvList;
    this.snackbarRoot = snackbarRoot;
    this.tvMessage = tvMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrFragmentNearMeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach set to false returns the layout's own root for bind. Attaching happens afterwards and
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.cr_fragment_near_me, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrFragmentNearMeBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Lookup order follows the fields, from btn_first_time first to tv_message last. For example,
    // if only iv_message_icon is absent, the first three lookups succeed, the fourth breaks, and
    // the exception names iv_message_icon.
    missingId: {
      id = R.id.btn_first_time;
      Button btnFirstTime = ViewBindings.findChildViewById(rootView, id);
      if (btnFirstTime == null) {
        break missingId;
      }

      id = R.id.btn_first_time_wrapper;
      CardView btnFirstTimeWrapper = ViewBindings.findChildViewById(rootView, id);
      if (btnFirstTimeWrapper == null) {
        break missingId;
      }

      id = R.id.group_error_message;
      Group groupErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (groupErrorMessage == null) {
        break missingId;
      }

      id = R.id.iv_message_icon;
      AppCompatImageView ivMessageIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMessageIcon == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.rv_list;
      RecyclerView rvList = ViewBindings.findChildViewById(rootView, id);
      if (rvList == null) {
        break missingId;
      }

      id = R.id.snackbar_root;
      CoordinatorLayout snackbarRoot = ViewBindings.findChildViewById(rootView, id);
      if (snackbarRoot == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new CrFragmentNearMeBinding((ConstraintLayout) rootView, btnFirstTime,
          btnFirstTimeWrapper, groupErrorMessage, ivMessageIcon, pbLoading, rvList, snackbarRoot,
          tvMessage);
    }
    // The numeric id is turned into its resource name so the message names the first view that was
    // not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
