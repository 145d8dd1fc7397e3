/*
 * A bar of module icons with a menu button that opens and closes it. After inflation the annotated
 * views are bound, and loadModules adds one icon per configured module; a tapped icon reports its
 * module and centre x to the callback. menuBtnClicked flips the open state, tells the callback and
 * animates: the main bar fades, and the icons slide out from or back into the menu button's
 * position. toggleQuickShareBar sets the state directly, with no callback or animation.
 */
package com.baidu.research.talktype.quickshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.baidu.research.talktype.R;
import com.baidu.research.talktype.quickshare.QuickShareConfigManager;
import com.baidu.research.talktype.quickshare.model.QuickShareModule;
import com.baidu.research.talktype.util.TTUtils;

import java.util.List;

public class QuickShareBar extends RelativeLayout {

  @Bind(R.id.quick_share_bar_container)
  ViewGroup mBarContainer;
  @Bind(R.id.qs_main_bar)
  View mMainBar;
  @Bind(R.id.qs_menu_button)
  View mMenuBtn;
  /**
   * True while the bar is open; animateBar and its runnables read it to choose the direction and
   * the final visibility.
   */
  private boolean mBarOpened;
  private QuickShareBarCallack mCallback;
  private List<QuickShareModule> mModules;

  private final static long BAR_FADE_DURATION = 300;

  public QuickShareBar(Context context) {
    super(context);
  }

  public QuickShareBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public QuickShareBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Binding waits until inflation finishes, because the bound views are children that come from
    // the layout.
    ButterKnife.bind(this);
  }

  public void loadModules() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    QuickShareConfigManager configManager = QuickShareConfigManager.getInstance();
    mModules = configManager.getQuickShareModules();

    // Each call appends new icons to the container without removing the ones already there.
    for (final QuickShareModule module : mModules) {
      final View qsImageLayout = inflater.inflate(R.layout.quickshare_image_layout, null);
      ImageView qsImageView = (ImageView) qsImageLayout.findViewById(R.id.quick_share_image);
      qsImageView.setImageResource(module.getIcon());
      qsImageLayout.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mCallback != null) {
            // The offset is the icon's horizontal centre within its parent: an icon at x 120 that
            // is 48 px wide reports 144.
            mCallback.didClickModule(module,
                (int) qsImageLayout.getX() + qsImageLayout.getWidth() / 2);
          }
        }
      });
      mBarContainer.addView(qsImageLayout);
    }
  }

  public QuickShareBarCallack getCallback() {
    return mCallback;
  }

  public void setCallback(QuickShareBarCallack mCallback) {
    this.mCallback = mCallback;
  }

  @OnClick(R.id.qs_menu_button)
  public void menuBtnClicked() {
    mBarOpened = !mBarOpened;
    if (mCallback != null) {
      mCallback.didChangeBarState(mBarOpened);
    }
    animateBar();
  }

  private void animateBar() {

    // Opening starts the main bar fully transparent and fades it in, making it visible at the
    // start. Closing fades it from opaque to transparent and makes it invisible at the end, so it
    // keeps its place in the layout but cannot be seen.
    mMainBar.setAlpha(mBarOpened ? 0 : 1.0f);
    mMainBar.animate().alpha(!mBarOpened ? 0 : 1.0f)
        .setDuration(BAR_FADE_DURATION).withStartAction(new Runnable() {
      @Override
      public void run() {
        if (mBarOpened) {
          mMainBar.setVisibility(View.VISIBLE);
        }
      }
    }).withEndAction(new Runnable() {
      @Override
      public void run() {
        if (!mBarOpened) {
          mMainBar.setVisibility(View.INVISIBLE);
        }
      }
    }).start();

    // Animate the open/close of the quickshare applications
    for (int i = 0; i < mBarContainer.getChildCount(); i++) {
      final View logo = mBarContainer.getChildAt(i);
      // The offset moves a logo onto the menu button: with the button at x 20 and a logo at x 200,
      // it is -180. Opening slides each logo from the button to its own place. Closing slides it
      // to the button and then snaps it back to 0.
      final float translation = mMenuBtn.getX() - logo.getX();
      logo.setTranslationX(mBarOpened ? translation : 0);
      ViewPropertyAnimator animator = logo.animate();
      animator.translationX(mBarOpened ? 0 : translation).setDuration(BAR_FADE_DURATION)
          .withEndAction(new Runnable() {
            @Override
            public void run() {
              logo.setTranslationX(0);
            }
          }).start();
    }
  }

  public void onKeyboardChanged(boolean isVoiceKeyboard) {
    setVisibility(View.VISIBLE);
    if (isVoiceKeyboard) {
      mMainBar.setBackgroundResource(TTUtils.getResourceReference(getContext(),
          R.attr.themeSecondaryColor));
    } else {
      mMainBar.setBackground(null);
    }
  }

  public void hideQuickShareBar() {
    setVisibility(GONE);
  }

  /**
   * Sets the open state and the final main-bar look at once, with no animation and no callback.
   */
  public void toggleQuickShareBar(boolean on) {
    mBarOpened = on;
    mMainBar.setAlpha(mBarOpened ? 1.0f : 0);
    mMainBar.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
  }

  public void onListingViewHidden() {
    for (int i = 0; i < mBarContainer.getChildCount(); i++) {
      final View logo = mBarContainer.getChildAt(i);
      logo.setVisibility(View.VISIBLE);
    }
  }

  public interface QuickShareBarCallack {
    void didChangeBarState(boolean isOpened);

    void didClickModule(QuickShareModule module, int xOffset);
  }
}
