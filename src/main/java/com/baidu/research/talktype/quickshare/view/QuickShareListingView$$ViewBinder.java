/*
 * Connects QuickShareListingView to its inflated layout. bind looks up each view by resource id in
 * the given source and stores it in the matching package-visible field of the target. It also
 * attaches click handlers that forward to the target's clearBtnClicked, backBtnClicked and
 * searchIconHolderClicked. unbind sets those fields back to null so the target no longer holds the
 * views. The view calls ButterKnife.bind(this) in onFinishInflate, which reaches this binder, so
 * every field is set before the view's other methods use it.
 */
package com.baidu.research.talktype.quickshare.view;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.baidu.research.talktype.R;

public class QuickShareListingView$$ViewBinder<T extends QuickShareListingView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required: ButterKnife's findRequiredView throws when the id is absent, and
    // the quoted text names the field or method in that error.
    view = finder.findRequiredView(source, R.id.listing_main_layout, "field 'mListMainLayout'");
    target.mListMainLayout = finder.castView(view, R.id.listing_main_layout, "field 'mListMainLayout'");
    view = finder.findRequiredView(source, R.id.listing_rv, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.listing_rv, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.category_layout, "field 'mCategoryLayout'");
    target.mCategoryLayout = finder.castView(view, R.id.category_layout, "field 'mCategoryLayout'");
    view = finder.findRequiredView(source, R.id.attribution_logo, "field 'mAttributionLogo'");
    target.mAttributionLogo = finder.castView(view, R.id.attribution_logo, "field 'mAttributionLogo'");
    view = finder.findRequiredView(source, R.id.search_bar, "field 'mSearchBar'");
    // Fields declared as plain View take the found view directly; the others go through castView
    // to their declared widget type.
    target.mSearchBar = view;
    view = finder.findRequiredView(source, R.id.search_bar_bg, "field 'mSearchBarBg'");
    target.mSearchBarBg = view;
    view = finder.findRequiredView(source, R.id.search_text, "field 'mSearchText'");
    target.mSearchText = finder.castView(view, R.id.search_text, "field 'mSearchText'");
    view = finder.findRequiredView(source, R.id.search_icon, "field 'mSearchIcon'");
    target.mSearchIcon = finder.castView(view, R.id.search_icon, "field 'mSearchIcon'");
    view = finder.findRequiredView(source, R.id.clear, "field 'mClearBtn' and method 'clearBtnClicked'");
    target.mClearBtn = finder.castView(view, R.id.clear, "field 'mClearBtn'");
    // One lookup gives the clear button both its field and its click handler. The debouncing
    // listener drops repeated taps that come in quick succession, so a double tap calls
    // clearBtnClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.clearBtnClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.quickshare_progress_bar, "field 'mProgressBar'");
    target.mProgressBar = view;
    view = finder.findRequiredView(source, R.id.listing_collapse_keyboard_placeholder, "field 'mKeyboardCollapsePlaceHolder'");
    target.mKeyboardCollapsePlaceHolder = view;
    view = finder.findRequiredView(source, R.id.listing_error_view, "field 'mErrorView'");
    target.mErrorView = finder.castView(view, R.id.listing_error_view, "field 'mErrorView'");
    // back_button and search_icon_holder are wired only for clicks and have no field, so unbind
    // has nothing to reset for them.
    view = finder.findRequiredView(source, R.id.back_button, "method 'backBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.backBtnClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.search_icon_holder, "method 'searchIconHolderClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.searchIconHolderClicked();
      }
    });
  }

  /**
   * Sets to null exactly the twelve fields that bind assigned; the click listeners stay attached
   * to the views themselves.
   */
  @Override public void unbind(T target) {
    target.mListMainLayout = null;
    target.mListView = null;
    target.mCategoryLayout = null;
    target.mAttributionLogo = null;
    target.mSearchBar = null;
    target.mSearchBarBg = null;
    target.mSearchText = null;
    target.mSearchIcon = null;
    target.mClearBtn = null;
    target.mProgressBar = null;
    target.mKeyboardCollapsePlaceHolder = null;
    target.mErrorView = null;
  }
}
