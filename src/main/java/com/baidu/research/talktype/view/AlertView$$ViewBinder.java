/*
 * Connects AlertView's three child views to its fields by resource id when ButterKnife binds it,
 * and clears those fields on unbind. Each lookup goes through findRequiredView, so bind fails at
 * once if the layout lacks one of these ids, instead of leaving a field null.
 */
package com.baidu.research.talktype.view;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.baidu.research.talktype.R;

public class AlertView$$ViewBinder<T extends AlertView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description field is filled from the alert_title view, so the title view in the layout
    // is the one setMessage writes into.
    view = finder.findRequiredView(source, R.id.alert_title, "field 'mAlertDescriptionTextView'");
    target.mAlertDescriptionTextView = finder.castView(view, R.id.alert_title, "field 'mAlertDescriptionTextView'");
    view = finder.findRequiredView(source, R.id.alert_positive_button, "field 'mPositiveButton'");
    target.mPositiveButton = finder.castView(view, R.id.alert_positive_button, "field 'mPositiveButton'");
    view = finder.findRequiredView(source, R.id.alert_negative_button, "field 'mNegativeButton'");
    target.mNegativeButton = finder.castView(view, R.id.alert_negative_button, "field 'mNegativeButton'");
  }

  /**
   * This clears only the field references and leaves the click listeners that AlertView's setters
   * placed on the buttons.
   */
  @Override public void unbind(T target) {
    target.mAlertDescriptionTextView = null;
    target.mPositiveButton = null;
    target.mNegativeButton = null;
  }
}
