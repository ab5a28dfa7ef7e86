/*
 * Gives typed access to the toolbar and the results RecyclerView of the full results layout.
 * inflate produces the views and hands the root to bind. bind requires both children by id, and
 * the root to be a RelativeLayout, before it builds the binding.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.tordato.countryradios.R;

/**
 * Binds all results of one kind: toolbar and list (layout cr_fragment_search_results_full).
 */
public final class CrFragmentSearchResultsFullBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final RecyclerView resultsFullList;

  public CrFragmentSearchResultsFullBinding(@NonNull RelativeLayout rootView, @NonNull Toolbar toolbar, @NonNull RecyclerView resultsFullList) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.resultsFullList = resultsFullList;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrFragmentSearchResultsFullBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CrFragmentSearchResultsFullBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false always returns this layout's root. When attachToParent is
    // true, the root is added to parent below, and parent must not be null.
    View root = inflater.inflate(R.layout.cr_fragment_search_results_full, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrFragmentSearchResultsFullBinding bind(@NonNull View rootView) {
    int id;
    // There are only two lookups. If the toolbar is absent, the list is never looked up and id
    // names the toolbar.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.results_full_list;
      RecyclerView resultsFullList = ViewBindings.findChildViewById(rootView, id);
      if (resultsFullList == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException at this cast.
      return new CrFragmentSearchResultsFullBinding((RelativeLayout) rootView, toolbar, resultsFullList);
    }
    // Example message: Missing required view with ID:
    // com.tordato.countryradios:id/results_full_list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
