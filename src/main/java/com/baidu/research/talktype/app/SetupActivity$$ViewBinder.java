/*
 * Attaches the setup screen's widgets to the activity's fields. bind looks up each required view
 * under the given source by its id, casts it to the field's declared type and stores it. unbind
 * sets all eight fields back to null. The ids used here must match both the layout and the
 * activity's @Bind annotations.
 */
package com.baidu.research.talktype.app;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.baidu.research.talktype.R;
import com.baidu.research.talktype.view.StepButtonView;

public class SetupActivity$$ViewBinder<T extends SetupActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup fails with an error naming the quoted field if the id is absent from the layout,
    // so a layout missing any of these views breaks binding instead of leaving a null field.
    view = finder.findRequiredView(source, R.id.step_one_view, "field 'mStepOneView'");
    target.mStepOneView = finder.castView(view, R.id.step_one_view, "field 'mStepOneView'");
    view = finder.findRequiredView(source, R.id.step_two_view, "field 'mStepTwoView'");
    target.mStepTwoView = finder.castView(view, R.id.step_two_view, "field 'mStepTwoView'");
    view = finder.findRequiredView(source, R.id.step_three_view, "field 'mStepThreeView'");
    target.mStepThreeView = finder.castView(view, R.id.step_three_view, "field 'mStepThreeView'");
    // The two connector lines are declared as plain Views, so they are stored without a cast.
    view = finder.findRequiredView(source, R.id.one_to_two_line, "field 'mOneToTwoLine'");
    target.mOneToTwoLine = view;
    view = finder.findRequiredView(source, R.id.two_to_three_line, "field 'mTwoToThreeLine'");
    target.mTwoToThreeLine = view;
    view = finder.findRequiredView(source, R.id.instructions_textview, "field 'mInstructionsTextView'");
    target.mInstructionsTextView = finder.castView(view, R.id.instructions_textview, "field 'mInstructionsTextView'");
    view = finder.findRequiredView(source, R.id.action_button, "field 'mActionButton'");
    target.mActionButton = finder.castView(view, R.id.action_button, "field 'mActionButton'");
    view = finder.findRequiredView(source, R.id.disclaimerText, "field 'mDisclaimerText'");
    target.mDisclaimerText = finder.castView(view, R.id.disclaimerText, "field 'mDisclaimerText'");
  }

  /**
   * Only the activity's references are dropped; the views themselves are left as they are.
   */
  @Override public void unbind(T target) {
    target.mStepOneView = null;
    target.mStepTwoView = null;
    target.mStepThreeView = null;
    target.mOneToTwoLine = null;
    target.mTwoToThreeLine = null;
    target.mInstructionsTextView = null;
    target.mActionButton = null;
    target.mDisclaimerText = null;
  }
}
