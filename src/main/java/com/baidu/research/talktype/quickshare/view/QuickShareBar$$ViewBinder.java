/*
 * Wires a QuickShareBar to its layout. bind looks up the container, main bar and menu button by
 * id, failing with the quoted field description when one is missing, and routes menu-button clicks
 * to menuBtnClicked. unbind clears the three fields.
 */
package com.baidu.research.talktype.quickshare.view;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.baidu.research.talktype.R;

public class QuickShareBar$$ViewBinder<T extends QuickShareBar> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.quick_share_bar_container, "field 'mBarContainer'");
    target.mBarContainer = finder.castView(view, R.id.quick_share_bar_container, "field 'mBarContainer'");
    view = finder.findRequiredView(source, R.id.qs_main_bar, "field 'mMainBar'");
    target.mMainBar = view;
    view = finder.findRequiredView(source, R.id.qs_menu_button, "field 'mMenuBtn' and method 'menuBtnClicked'");
    target.mMenuBtn = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a double tap
    // toggles the bar only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.menuBtnClicked();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mBarContainer = null;
    target.mMainBar = null;
    target.mMenuBtn = null;
  }
}
