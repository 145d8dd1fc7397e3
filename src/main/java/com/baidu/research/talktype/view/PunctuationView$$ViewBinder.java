/*
 * Binds a PunctuationView: it sets the button container field and routes clicks on the dismiss
 * button to onDismiss through a debouncing listener. findRequiredView throws when either id is
 * missing from the inflated layout.
 */
package com.baidu.research.talktype.view;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.baidu.research.talktype.R;

public class PunctuationView$$ViewBinder<T extends PunctuationView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.punctuation_button_container, "field 'mButtonContainer'");
    target.mButtonContainer = finder.castView(view, R.id.punctuation_button_container, "field 'mButtonContainer'");
    view = finder.findRequiredView(source, R.id.button_dismiss, "method 'onDismiss'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDismiss();
      }
    });
  }

  /**
   * Only the field is cleared; the click listener stays on the dismiss button.
   */
  @Override public void unbind(T target) {
    target.mButtonContainer = null;
  }
}
