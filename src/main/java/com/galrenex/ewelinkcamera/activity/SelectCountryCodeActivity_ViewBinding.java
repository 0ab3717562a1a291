/*
 * Connects SelectCountryCodeActivity's annotated fields and its onUserClick method to views found
 * under a root view. It looks up and type-checks both ListViews and the SearchView, attaches
 * debouncing click listeners to the search view and the back button that forward to onUserClick,
 * and loads the hint string from resources. unbind clears the view fields and listeners and may
 * run only once.
 */
package com.galrenex.ewelinkcamera.activity;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galrenex.ewelinkcamera.R;

public class SelectCountryCodeActivity_ViewBinding implements Unbinder {
  private SelectCountryCodeActivity target;

  private View searchClickView;
  private View backPressClickView;

  public SelectCountryCodeActivity_ViewBinding(SelectCountryCodeActivity target) {
    // The window's decor view serves as the root, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  public SelectCountryCodeActivity_ViewBinding(final SelectCountryCodeActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or has another type; the message names the
    // field.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.country_code_list_view, "field 'mListView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.searchView, "field 'mSearchView' and method 'onUserClick'");
    target.mSearchView = Utils.castView(view, R.id.searchView, "field 'mSearchView'", SearchView.class);
    searchClickView = view;
    // DebouncingOnClickListener filters rapid repeated clicks before calling onUserClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUserClick(p0);
      }
    });
    target.mSearchResultListView = Utils.findRequiredViewAsType(source, R.id.main_lv_search_results, "field 'mSearchResultListView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.back_press, "method 'onUserClick'");
    backPressClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUserClick(p0);
      }
    });

    Context context = source.getContext();
    // The string field is set from resources and is not cleared by unbind.
    target.SELECT_COUNTRY_STRING = context.getResources().getString(R.string.country_empty);
  }

  @Override
  public void unbind() {
    SelectCountryCodeActivity target = this.target;
    // A second unbind throws, since target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mSearchView = null;
    target.mSearchResultListView = null;

    searchClickView.setOnClickListener(null);
    searchClickView = null;
    backPressClickView.setOnClickListener(null);
    backPressClickView = null;
  }
}
