/*
 * Wires a QuickShareErrorView to its layout. bind looks up and casts the sad-face text, action
 * button, message text and back bar, and attaches a debounced click listener to the back control
 * that calls backBtnClicked. unbind clears the four fields it set.
 */
package com.baidu.research.talktype.quickshare.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.baidu.research.talktype.R;

public class QuickShareErrorView$$ViewBinder<T extends QuickShareErrorView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.error_sad_face, "field 'mSadFaceText'");
    target.mSadFaceText = finder.castView(view, R.id.error_sad_face, "field 'mSadFaceText'");
    view = finder.findRequiredView(source, R.id.error_view_button, "field 'mErrorButton'");
    target.mErrorButton = finder.castView(view, R.id.error_view_button, "field 'mErrorButton'");
    view = finder.findRequiredView(source, R.id.error_view_textview, "field 'mErrorTextView'");
    target.mErrorTextView = finder.castView(view, R.id.error_view_textview, "field 'mErrorTextView'");
    view = finder.findRequiredView(source, R.id.back_bar, "field 'mBackBar'");
    target.mBackBar = finder.castView(view, R.id.back_bar, "field 'mBackBar'");
    // The back control is looked up only to attach its click listener. It is not stored in any
    // field, so unbind has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.back, "method 'backBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.backBtnClicked();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mSadFaceText = null;
    target.mErrorButton = null;
    target.mErrorTextView = null;
    target.mBackBar = null;
  }
}
