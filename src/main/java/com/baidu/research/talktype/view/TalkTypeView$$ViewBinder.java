/*
 * Binds a TalkTypeView to its layout by looking up views by id, storing the error view and return
 * button in the target's fields, and routing clicks, one long click and the delete button's
 * touches to the target's methods. bind needs the views to already exist in source, and unbind
 * clears only the two stored fields.
 */
package com.baidu.research.talktype.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.baidu.research.talktype.R;

public class TalkTypeView$$ViewBinder<T extends com.baidu.research.talktype.view.TalkTypeView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws with the quoted description if the id is not found, so every id used
    // here must be present in the layout.
    view = finder.findRequiredView(source, R.id.error_view, "field 'mErrorView'");
    target.mErrorView = finder.castView(view, R.id.error_view, "field 'mErrorView'");
    view = finder.findRequiredView(source, R.id.return_button, "field 'mReturnButton' and method 'returnKeyAction'");
    target.mReturnButton = finder.castView(view, R.id.return_button, "field 'mReturnButton'");
    // DebouncingOnClickListener ignores a click that arrives before the reset posted by the
    // previous debounced click has run, so a quick double tap calls returnKeyAction once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.returnKeyAction();
        }
      });
    view = finder.findRequiredView(source, R.id.keyboard_button, "method 'gotoMainKeyboard'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.gotoMainKeyboard();
        }
      });
    view = finder.findRequiredView(source, R.id.more_symbols_button, "method 'gotoMoreSymbols'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.gotoMoreSymbols();
        }
      });
    view = finder.findRequiredView(source, R.id.emoji_button, "method 'gotoEmojiKeyboard'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.gotoEmojiKeyboard();
        }
      });
    // The settings button carries two actions: a plain click opens settings, and a long click
    // shows debug mode, whose return value tells Android whether the long press was consumed.
    view = finder.findRequiredView(source, R.id.settings_button, "method 'launchSettings' and method 'showDebugMode'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.launchSettings();
        }
      });
    view.setOnLongClickListener(
      new View.OnLongClickListener() {
        @Override public boolean onLongClick(View p0) {
          return target.showDebugMode();
        }
      });
    // The delete button has no click handler; the target's onTouch sees every raw touch event, and
    // its return value decides whether the button consumes it.
    view = finder.findRequiredView(source, R.id.delete_button, "method 'onTouch'");
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override public boolean onTouch(View p0, MotionEvent p1) {
          return target.onTouch(p0, p1);
        }
      });
  }

  @Override public void unbind(T target) {
    target.mErrorView = null;
    target.mReturnButton = null;
  }
}
