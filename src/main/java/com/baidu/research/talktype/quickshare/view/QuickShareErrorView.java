/*
 * An error panel placed over a listing area. handleError turns a ListingApiError into a message,
 * and for the location access and permission errors adds a button that opens the matching system
 * settings screen. showErrorView reuses an error panel already inside the parent or inflates a new
 * one, then shows the message with either the button or a sad-face glyph. The callback is attached
 * only by handleError. hideErrorView just hides the panel, so a later call can reuse it.
 */
package com.baidu.research.talktype.quickshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.baidu.research.talktype.R;
import com.baidu.research.talktype.quickshare.api.ListingApiError;
import com.baidu.research.talktype.util.SettingUtils;

public class QuickShareErrorView extends LinearLayout {
  private static String TAG = QuickShareErrorView.class.getSimpleName();

  public interface QuickShareErrorViewCallback {
    void didClickAction();
    void didHideErrorView();
  }

  @Bind(R.id.error_sad_face)
  TextView mSadFaceText;
  @Bind(R.id.error_view_button)
  Button mErrorButton;
  @Bind(R.id.error_view_textview)
  TextView mErrorTextView;
  @Bind(R.id.back_bar)
  ViewGroup mBackBar;

  /**
   * Set only by handleError. A panel shown through showErrorView alone keeps whatever callback an
   * earlier handleError gave it, or none.
   */
  private QuickShareErrorViewCallback mCallback;

  public QuickShareErrorView(Context context) {
    super(context);
  }

  public QuickShareErrorView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public QuickShareErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    ButterKnife.bind(this);
  }

  public static QuickShareErrorView handleError(final ViewGroup parentView,
                                                ListingApiError error,
                                                final QuickShareErrorViewCallback callback) {
    QuickShareErrorView errorView = null;

    if (parentView != null) {
      switch(error.getErrorType()) {
        case Connection:
           errorView = QuickShareErrorView.showErrorView(parentView,
                parentView.getResources().getString(R.string.error_text_network),
                null, null);
          break;
        // The access and permission errors share the same message and button text and differ only
        // in which settings screen the button opens.
        case LocationAccess:
          errorView = QuickShareErrorView.showErrorView(parentView,
              parentView.getResources().getString(R.string.error_listing_location_permission),
              parentView.getResources().getString(R.string.error_listing_allow),
              new OnClickListener() {
            @Override
            public void onClick(View v) {
              if (callback != null) {
                callback.didClickAction();
              }
              SettingUtils.showLocationSetting(parentView.getContext());
            }
          });
          break;
        case LocationPermission:
          errorView = QuickShareErrorView.showErrorView(parentView,
              parentView.getResources().getString(R.string.error_listing_location_permission),
              parentView.getResources().getString(R.string.error_listing_allow),
              new OnClickListener() {
            @Override
            public void onClick(View v) {
              if (callback != null) {
                callback.didClickAction();
              }
              SettingUtils.showPermissionsSettings(parentView.getContext());
            }
          });
          break;
        case LocationGooglePlayService:
          errorView = QuickShareErrorView.showErrorView(parentView,
              parentView.getResources().getString(R.string.error_listing_google_play_services_issue),
              null, null);
          break;
        case LocationOther:
          errorView = QuickShareErrorView.showErrorView(parentView,
              parentView.getResources().getString(R.string.error_listing_no_location),
              null, null);
          break;
        default:
          errorView = QuickShareErrorView.showErrorView(parentView,
              parentView.getResources().getString(R.string.error_listing_general),
              null, null);
          break;
      }
      if (errorView != null) {
        // The callback is set after the panel is shown, replacing any callback an earlier error
        // left on a reused panel.
        errorView.mCallback = callback;
      }
    }
    return errorView;
  }

  /**
   * A null buttonTitle gives the sad-face layout. A non-null one shows a button with no action
   * attached.
   */
  public static QuickShareErrorView showErrorView(final ViewGroup parentView, final String message,
                                                  final String buttonTitle) {
    return QuickShareErrorView.showErrorView(parentView, message, buttonTitle, null);
  }

  public static QuickShareErrorView showErrorView(final ViewGroup parentView, final String message,
                                                  final String buttonTitle, final OnClickListener buttonAction) {
    QuickShareErrorView errorView;
    if (parentView == null) {
      Log.e(TAG, "Viewgroup cannot be null");
      errorView = null;
    } else {
      // Only direct children are searched, so a panel nested deeper is not found and a new one is
      // added.
      errorView = findErrorView(parentView);
      if (errorView == null) {
        LayoutInflater inflater = (LayoutInflater)parentView.getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        // Passing parentView as root attaches the inflated layout to it, so the panel is found by
        // a second search rather than taken from the inflate result. The layout must therefore
        // place a QuickShareErrorView directly under parentView.
        inflater.inflate(R.layout.listing_error_layout, parentView);
        errorView = findErrorView(parentView);
      } else {
        // A reused panel is moved to the end of the child order, so it draws above siblings added
        // since.
        parentView.bringChildToFront(errorView);
      }

      errorView.setVisibility(VISIBLE);

      // A null title means no action is offered, so the glyph takes the button's place; otherwise
      // the button replaces the glyph.
      if (buttonTitle == null) {
        int sadFace = 0x1F61E;
        errorView.mSadFaceText.setText(new String(Character.toChars(sadFace)));
        errorView.mSadFaceText.setVisibility(VISIBLE);
        errorView.mErrorButton.setVisibility(GONE);
      } else {
        errorView.mErrorButton.setText(buttonTitle);
        errorView.mErrorButton.setVisibility(VISIBLE);
        errorView.mErrorButton.setOnClickListener(buttonAction);
        errorView.mSadFaceText.setVisibility(GONE);
      }
      errorView.mErrorTextView.setText(message);
    }
    return errorView;
  }

  protected static QuickShareErrorView findErrorView(ViewGroup parentView) {
    QuickShareErrorView errorView = null;
    if (parentView != null) {
      // Returns the first matching child in index order, or null when none is found or the parent
      // is null.
      for (int i = 0; i < parentView.getChildCount(); i++) {
        View vw = parentView.getChildAt(i);
        if (vw instanceof QuickShareErrorView) {
          errorView = (QuickShareErrorView) vw;
          break;
        }
      }
    }
    return errorView;
  }

  /**
   * The panel stays in the parent, so the next showErrorView brings the same instance back.
   */
  public void hideErrorView() {
    setVisibility(GONE);
  }

  @OnClick(R.id.back)
  public void backBtnClicked() {
    if (mCallback != null) {
      mCallback.didHideErrorView();
    }
  }

  public ViewGroup getBackBar() {
    return mBackBar;
  }
}
