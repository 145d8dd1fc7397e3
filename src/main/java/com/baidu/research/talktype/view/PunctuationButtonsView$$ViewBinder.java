/*
 * Connects PunctuationButtonsView's two buttons to its fields and sends their clicks to
 * topButtonTapped and bottomButtonTapped through ButterKnife's DebouncingOnClickListener. unbind
 * nulls the fields but leaves the click listeners on the views.
 */
package com.baidu.research.talktype.view;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.baidu.research.talktype.R;

public class PunctuationButtonsView$$ViewBinder<T extends PunctuationButtonsView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.punctuation_button_01, "field 'mTopButton' and method 'topButtonTapped'");
    target.mTopButton = finder.castView(view, R.id.punctuation_button_01, "field 'mTopButton'");
    // The listener is set on the found view and calls the final target captured here, so a tap
    // goes straight to the view's handler method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.topButtonTapped();
      }
    });
    view = finder.findRequiredView(source, R.id.punctuation_button_02, "field 'mBottomButton' and method 'bottomButtonTapped'");
    target.mBottomButton = finder.castView(view, R.id.punctuation_button_02, "field 'mBottomButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.bottomButtonTapped();
      }
    });
  }

  /**
   * Only the field references are cleared; taps still reach the target through the listeners set
   * in bind.
   */
  @Override public void unbind(T target) {
    target.mTopButton = null;
    target.mBottomButton = null;
  }
}
