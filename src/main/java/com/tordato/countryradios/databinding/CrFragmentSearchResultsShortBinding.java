/*
 * Gives typed access to the title, short results list, show more button and request message of the
 * short results layout. Unlike the other screens here, this layout's root is a LinearLayout. bind
 * looks up the four children by id and fails on the first missing one, so a binding always holds
 * all of them.
 */
package com.tordato.countryradios.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.tordato.countryradios.R;

/**
 * Binds the first results of one kind: title, list, "show more" and a message (layout cr_fragment_search_results_short).
 */
public final class CrFragmentSearchResultsShortBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the root to it; getRoot returns this field.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView listTitle;

  @NonNull
  public final RecyclerView resultsShortList;

  @NonNull
  public final Button showMoreResults;

  @NonNull
  public final TextView tvRequestMessage;

  public CrFragmentSearchResultsShortBinding(@NonNull LinearLayout rootView, @NonNull TextView listTitle, @NonNull RecyclerView resultsShortList, @NonNull Button showMoreResults, @NonNull TextView tvRequestMessage) {
    this.rootView = rootView;
    this.listTitle = listTitle;
    this.resultsShortList = resultsShortList;
    this.showMoreResults = showMoreResults;
    this.tvRequestMessage = tvRequestMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CrFragmentSearchResultsShortBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CrFragmentSearchResultsShortBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attach set to false makes inflate return the layout root rather than parent. A true
    // attachToParent adds the root below and needs a non-null parent.
    View root = inflater.inflate(R.layout.cr_fragment_search_results_short, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CrFragmentSearchResultsShortBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order title, list, button, message. The first missing view leaves its id
    // in id and breaks out to the error path.
    missingId: {
      id = R.id.list_title;
      TextView listTitle = ViewBindings.findChildViewById(rootView, id);
      if (listTitle == null) {
        break missingId;
      }

      id = R.id.results_short_list;
      RecyclerView resultsShortList = ViewBindings.findChildViewById(rootView, id);
      if (resultsShortList == null) {
        break missingId;
      }

      id = R.id.show_more_results;
      Button showMoreResults = ViewBindings.findChildViewById(rootView, id);
      if (showMoreResults == null) {
        break missingId;
      }

      id = R.id.tv_request_message;
      TextView tvRequestMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvRequestMessage == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if bind is given a root of another
      // type.
      return new CrFragmentSearchResultsShortBinding((LinearLayout) rootView, listTitle, resultsShortList, showMoreResults, tvRequestMessage);
    }
    // Turns the id into its resource name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
