/*
 * Connects the four view fields of the tour page fragment to views found under a source root, and
 * clears them again. bind looks up each view by resource id through the finder's required lookup,
 * then casts it to the field's type; unbind sets the same four fields to null so the fragment no
 * longer holds its views.
 */
package com.baidu.research.talktype.app;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.baidu.research.talktype.R;

import pl.droidsonroids.gif.GifImageView;

public class TourScreenPageFragment$$ViewBinder<T extends com.baidu.research.talktype.app.TourScreenPageFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tour_title_textview, "field 'mTourTextView'");
    target.mTourTextView = finder.castView(view, R.id.tour_title_textview, "field 'mTourTextView'");
    view = finder.findRequiredView(source, R.id.tour_description_textview, "field 'mTourDescriptionTextView'");
    target.mTourDescriptionTextView = finder.castView(view, R.id.tour_description_textview, "field 'mTourDescriptionTextView'");
    view = finder.findRequiredView(source, R.id.tour_imageview, "field 'mTourImageView'");
    target.mTourImageView = finder.castView(view, R.id.tour_imageview, "field 'mTourImageView'");
    view = finder.findRequiredView(source, R.id.tour_image_container, "field 'mTourImageContainer'");
    target.mTourImageContainer = finder.castView(view, R.id.tour_image_container, "field 'mTourImageContainer'");
  }

  @Override
  public void unbind(T target) {
    // Only the fields set in bind are cleared here, so any field added to bind needs a matching
    // line.
    target.mTourTextView = null;
    target.mTourDescriptionTextView = null;
    target.mTourImageView = null;
    target.mTourImageContainer = null;
  }
}
