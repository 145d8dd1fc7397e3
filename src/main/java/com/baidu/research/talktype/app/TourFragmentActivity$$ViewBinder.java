/*
 * Connects the tour screen's widgets and click handlers to the activity. bind looks up each
 * required view by id, casts and stores those that back fields, and attaches listeners that call
 * skipTour and nextButtonClicked on the target. unbind sets the five view fields to null and does
 * not remove the listeners it attached.
 */
package com.baidu.research.talktype.app;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.baidu.research.talktype.R;
import com.baidu.research.talktype.view.PagerIndicatorView;

public class TourFragmentActivity$$ViewBinder<T extends TourFragmentActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tour_pager, "field 'mPager'");
    target.mPager = finder.castView(view, R.id.tour_pager, "field 'mPager'");
    view = finder.findRequiredView(source, R.id.pagination_control, "field 'mPaginationControl'");
    target.mPaginationControl = finder.castView(view, R.id.pagination_control, "field 'mPaginationControl'");
    // The skip view is both a field and a click target, so one lookup serves both. Its description
    // names both uses for the error raised if the id is missing.
    view = finder.findRequiredView(source, R.id.skip_button, "field 'mSkipButton' and method 'skipTour'");
    target.mSkipButton = finder.castView(view, R.id.skip_button, "field 'mSkipButton'");
    // The debouncing listener from ButterKnife filters out taps that arrive in quick succession
    // before calling the handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.skipTour();
      }
    });
    view = finder.findRequiredView(source, R.id.tour_next_button_imageview, "field 'mTourNextButtonImageView'");
    target.mTourNextButtonImageView = finder.castView(view, R.id.tour_next_button_imageview, "field 'mTourNextButtonImageView'");
    view = finder.findRequiredView(source, R.id.tour_next_button_textview, "field 'mTourNextButtonTextView'");
    target.mTourNextButtonTextView = finder.castView(view, R.id.tour_next_button_textview, "field 'mTourNextButtonTextView'");
    // The next-button container backs no field; it is looked up only to attach the click handler,
    // so the image and text inside it share one touch target.
    view = finder.findRequiredView(source, R.id.tour_next_button_container, "method 'nextButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.nextButtonClicked();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mPager = null;
    target.mPaginationControl = null;
    target.mSkipButton = null;
    target.mTourNextButtonImageView = null;
    target.mTourNextButtonTextView = null;
  }
}
