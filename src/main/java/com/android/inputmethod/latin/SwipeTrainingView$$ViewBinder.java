/*
 * Binds a SwipeTrainingView's four widget fields and three click handlers from its inflated view
 * tree, and clears the fields again on unbind. Each lookup uses findRequiredView, so a missing id
 * fails during bind with the quoted description instead of leaving a null field. Clicks pass
 * through ButterKnife's DebouncingOnClickListener, which drops repeated taps that arrive in quick
 * succession.
 */
package com.android.inputmethod.latin;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.baidu.research.talktype.R;

public class SwipeTrainingView$$ViewBinder<T extends SwipeTrainingView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.expectedWord, "field 'mExpectedWord'");
    target.mExpectedWord = finder.castView(view, R.id.expectedWord, "field 'mExpectedWord'");
    view = finder.findRequiredView(source, R.id.actualWord, "field 'mActualWord'");
    target.mActualWord = finder.castView(view, R.id.actualWord, "field 'mActualWord'");
    // The same found view both fills mRetryBtn and receives the click listener, so the retry field
    // and its handler always refer to one widget.
    view = finder.findRequiredView(source, R.id.retryBtn, "field 'mRetryBtn' and method 'retryBtnClicked'");
    target.mRetryBtn = finder.castView(view, R.id.retryBtn, "field 'mRetryBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.retryBtnClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.nextBtn, "field 'mNextBtn' and method 'nextBtnClicked'");
    target.mNextBtn = finder.castView(view, R.id.nextBtn, "field 'mNextBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.nextBtnClicked();
      }
    });
    // The back view gets only a listener and no field, so unbind has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.back, "method 'backBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.backBtnClicked();
      }
    });
  }

  /**
   * Only the fields are nulled here; listeners set in bind stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.mExpectedWord = null;
    target.mActualWord = null;
    target.mRetryBtn = null;
    target.mNextBtn = null;
  }
}
