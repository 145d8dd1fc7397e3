package com.baidu.research.talktype.quickshare;

import android.inputmethodservice.InputMethodService;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;

import com.android.inputmethod.latin.common.Constants;
import com.baidu.research.talktype.R;
import com.baidu.research.talktype.quickshare.model.QuickShareModule;
import com.baidu.research.talktype.quickshare.view.QuickShareBar;
import com.baidu.research.talktype.quickshare.view.QuickShareSearchbarInterface;
import com.baidu.research.talktype.quickshare.view.QuickShareViewInterface;
import com.baidu.research.talktype.util.AnalyticsManager;

/**
 * Runs QuickShare in the keyboard: the bar of modules, the panel opened for a tapped module, and
 * the routing of voice text, typed keys and delete to the panel's search bar.
 */
public class QuickShareManager implements QuickShareBar.QuickShareBarCallack,
    QuickShareViewInterface.QuickShareViewCallback {

  private static final QuickShareManager sInstance = new QuickShareManager();

  private InputMethodService mService;
  private QuickShareBar mBar;
  private QuickShareViewInterface mListingView;
  private QuickShareViewInterface mSwipeTrainingView;
  /** The open panel, or null. */
  private QuickShareViewInterface mShownView;
  /**
   * Kept across setupInputView, so a rebuilt input view shows the bar as it was left.
   */
  private boolean mBarOpened;

  public static QuickShareManager getInstance() {
    return sInstance;
  }

  /** Puts the bar and the panels into the input view's QuickShare container. */
  public void setupInputView(InputMethodService service, ViewGroup container) {
    mService = service;
    // The old panel belongs to the views removed below, so it is forgotten.
    mShownView = null;
    // Cleared first so repeated setup does not stack a second layout into the container.
    container.removeAllViews();
    LayoutInflater.from(container.getContext()).inflate(R.layout.quickshare_layout, container);
    mBar = (QuickShareBar) container.findViewById(R.id.quick_share_bar);
    mListingView = (QuickShareViewInterface) container.findViewById(R.id.quick_share_listing_view);
    mSwipeTrainingView =
        (QuickShareViewInterface) container.findViewById(R.id.swipe_training_view);
    mBar.setCallback(this);
    mBar.loadModules();
    mBar.toggleQuickShareBar(mBarOpened);
  }

  public void onKeyboardChanged(boolean isVoiceKeyboard) {
    // mBar is null until setupInputView, which sets both panels as well.
    if (mBar != null) {
      mBar.onKeyboardChanged(isVoiceKeyboard);
      mListingView.onKeyboardChanged(isVoiceKeyboard);
      mSwipeTrainingView.onKeyboardChanged(isVoiceKeyboard);
    }
  }

  @Override
  public void didChangeBarState(boolean isOpened) {
    mBarOpened = isOpened;
  }

  @Override
  public void didClickModule(QuickShareModule module, int xOffset) {
    AnalyticsManager.getInstance().onQuickShareModuleTap(module.getId());
    if (mShownView != null) {
      // The previous panel closes without animation, so at most one is open.
      mShownView.hideView(false);
    }
    // Swipe training has its own panel; every other module shares the listing panel.
    mShownView = QuickShareConfigManager.SWIPE_TRAINING_MODULE_ID.equals(module.getId())
        ? mSwipeTrainingView : mListingView;
    ((View) mShownView).setVisibility(View.VISIBLE);
    mShownView.setCallback(this);
    mShownView.setQuickShareModule(module);
    mShownView.showView(xOffset);
  }

  @Override
  public void onViewHidden() {
    // mShownView is cleared only here, when the panel reports being hidden, not in
    // hideQuickShareView, so isQuickShareViewVisible stays true until then.
    if (mShownView != null) {
      ((View) mShownView).setVisibility(View.GONE);
      mShownView = null;
    }
    // Needs setupInputView to have run, as mBar is not checked.
    mBar.onListingViewHidden();
  }

  @Override
  public void didClickListing(StringBuilder sb) {
    InputConnection ic = mService.getCurrentInputConnection();
    if (ic != null) {
      ic.commitText(sb, 1);
    }
  }

  /** Closes the open panel and the bar, as the keyboard goes away. */
  public void resetQuickShareBarState() {
    hideQuickShareView(false);
    // Forced closed so the next setupInputView starts with the bar shut.
    mBarOpened = false;
    if (mBar != null) {
      mBar.toggleQuickShareBar(false);
    }
  }

  public boolean isBarOpened() {
    return mBarOpened;
  }

  public boolean isQuickShareViewVisible() {
    return mShownView != null;
  }

  public void hideQuickShareView(boolean animated) {
    if (mShownView != null) {
      mShownView.hideView(animated);
    }
  }

  /** A suggestion picked in the field may change what the panel should show. */
  public void onSuggestionPicked() {
    if (mShownView != null) {
      mShownView.redoSearch();
    }
  }

  /** True while an open panel has a search bar: voice text and delete go there. */
  public boolean shouldConsumeInput() {
    // False with no panel open, as instanceof is false for null.
    return mShownView instanceof QuickShareSearchbarInterface;
  }

  /**
   * Types a text-keyboard key into the open panel's search bar instead of the field: characters
   * go in at the cursor and delete removes one. False (nothing done) for other keys or no panel.
   */
  public boolean onTextKey(int code) {
    // Enter and negative codes other than delete stay with the field; other codes are code points,
    // turned into one or two chars below.
    if (!shouldConsumeInput() || code == Constants.CODE_ENTER
        || (code < 0 && code != Constants.CODE_DELETE)) {
      return false;
    }
    QuickShareSearchbarInterface searchbar = (QuickShareSearchbarInterface) mShownView;
    if (code == Constants.CODE_DELETE) {
      searchbar.deleteSearchLastChar();
    } else {
      searchbar.appendSearchText(new String(Character.toChars(code)));
    }
    return true;
  }

  /**
   * Partial and final voice results alike replace the query (delete sends ""); the panel searches
   * once the text has rested for its debounce time.
   */
  public void setSearchText(CharSequence text, boolean isFinal) {
    // isFinal is not used: every result replaces the query.
    if (shouldConsumeInput()) {
      ((QuickShareSearchbarInterface) mShownView).setSearchText(text);
    }
  }
}
