/*
 * Connects ErrorView's message text, action button and close button to its fields by id when
 * ButterKnife binds it, and nulls them on unbind. findRequiredView fails during bind if an id is
 * missing, and castView fails if a view is not of its field's type.
 */
package com.baidu.research.talktype.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.baidu.research.talktype.R;

public class ErrorView$$ViewBinder<T extends ErrorView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.error_view_textview, "field 'mErrorTextView'");
    target.mErrorTextView = finder.castView(view, R.id.error_view_textview, "field 'mErrorTextView'");
    view = finder.findRequiredView(source, R.id.error_view_button, "field 'mErrorActionButton'");
    target.mErrorActionButton = finder.castView(view, R.id.error_view_button, "field 'mErrorActionButton'");
    // The close button is looked up inside the source view passed to bind, so another close_button
    // elsewhere in the window is never picked up.
    view = finder.findRequiredView(source, R.id.close_button, "field 'mCloseButton'");
    target.mCloseButton = finder.castView(view, R.id.close_button, "field 'mCloseButton'");
  }

  @Override public void unbind(T target) {
    target.mErrorTextView = null;
    target.mErrorActionButton = null;
    target.mCloseButton = null;
  }
}
