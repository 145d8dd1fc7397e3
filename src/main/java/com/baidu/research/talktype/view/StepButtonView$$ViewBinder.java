/*
 * Binds StepButtonView's image and text fields to their child views by id and nulls both on
 * unbind; findRequiredView throws when either id is missing.
 */
package com.baidu.research.talktype.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.baidu.research.talktype.R;

public class StepButtonView$$ViewBinder<T extends StepButtonView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.step_button_imageview, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.step_button_imageview, "field 'mImageView'");
    view = finder.findRequiredView(source, R.id.step_button_textview, "field 'mTextView'");
    target.mTextView = finder.castView(view, R.id.step_button_textview, "field 'mTextView'");
  }

  @Override public void unbind(T target) {
    target.mImageView = null;
    target.mTextView = null;
  }
}
