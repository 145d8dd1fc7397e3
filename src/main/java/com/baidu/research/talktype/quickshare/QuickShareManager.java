package com.baidu.research.talktype.quickshare;

/**
 * Runs QuickShare in the keyboard: the bar of modules, the panel opened for a module, and the
 * routing of keyboard input to the panel's search bar.
 */
public class QuickShareManager {

  private static final QuickShareManager sInstance = new QuickShareManager();
  private boolean mBarOpened;
  private boolean mViewVisible;

  public static QuickShareManager getInstance() {
    return sInstance;
  }

  public void resetQuickShareBarState() {
    mBarOpened = false;
  }

  public boolean isBarOpened() {
    return mBarOpened;
  }

  public boolean isQuickShareViewVisible() {
    return mViewVisible;
  }

  public void hideQuickShareView(boolean animated) {
    mViewVisible = false;
  }

  public void onSuggestionPicked() {
  }

  public boolean shouldConsumeInput() {
    return mViewVisible;
  }

  public void setSearchText(CharSequence text, boolean isFinal) {
  }
}
