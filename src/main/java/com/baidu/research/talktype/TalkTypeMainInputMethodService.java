/*
 * Runs the keyboard as an input method built on LatinIME, adding voice input, message bars, a
 * chain of rating dialogs and several background data managers. onCreate initializes the shared
 * singleton managers and registers a message bar callback that builds bars and dialogs through
 * mKeyboardSwitcher; onDestroy clears that callback. Lifecycle hooks keep the voice and emoji
 * views in step with the current editor, and they cancel voice recognition when input restarts,
 * the window hides or the service ends. Swipe and suggestion data are written out when the input
 * view finishes. While the voice view is the visible keyboard, selection and click events go to it
 * instead of LatinIME.
 */
package com.baidu.research.talktype;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.event.Event;
import com.android.inputmethod.event.InputTransaction;
import com.android.inputmethod.keyboard.SwipeDataUploadManager;
import com.android.inputmethod.keyboard.emoji.EmojiPalettesView;
import com.android.inputmethod.latin.LatinIME;
import com.android.inputmethod.latin.common.Constants;
import com.baidu.research.talktype.quickshare.HttpClientManager;
import com.baidu.research.talktype.quickshare.QuickShareManager;
import com.baidu.research.talktype.util.AnalyticsManager;
import com.baidu.research.talktype.util.MessageBarHelper;
import com.baidu.research.talktype.util.PickedSuggestionManager;
import com.baidu.research.talktype.util.RatingsHelper;
import com.baidu.research.talktype.util.SendFeedback;
import com.baidu.research.talktype.util.SettingUtils;
import com.baidu.research.talktype.util.TTConfig;
import com.baidu.research.talktype.util.TensorFlowHelper;
import com.baidu.research.talktype.view.TalkTypeView;

import javax.annotation.Nonnull;

/**
 * TalkTypeMainInputMethodService is the primary IME service of the application.
 * It extends upon the LatinIME as the core of the input method.
 * Its role is to also glue up talktype-specific features like voice recognition with the default LatinIME.
 */
public class TalkTypeMainInputMethodService extends LatinIME {

    private final static String TAG = TalkTypeMainInputMethodService.class.getSimpleName();

    /**
     * Prefix of the string resource names looked up for an app message; with version name "1.1.0"
     * the key becomes "app_message_1_1_0".
     */
    public final static String APP_MESSAGE_STRING_PREFIX = "app_message_";

    @Override
    public void onCreate() {
        super.onCreate();
        // Every singleton gets the application context here; later hooks such as onStartInputView,
        // onWindowHidden and onFinishInputView call into these managers.
        TTConfig.getInstance().init(getApplicationContext());
        TensorFlowHelper.getInstance().initWithContext(getApplicationContext());
        HttpClientManager.getInstance().initWithContext(getApplicationContext());
        VoiceKeyboardManager.getInstance().initWithContext(getApplicationContext());
        AnalyticsManager.getInstance().initWithContext(getApplicationContext());
        SwipeDataUploadManager.getInstance().initWithContext(getApplicationContext());
        PickedSuggestionManager.getInstance().initWithContext(getApplicationContext());

        // The helper decides when a bar appears, and these methods configure the message bar view
        // with a text, a tap action and a close action, then make it visible.
        MessageBarHelper.getInstance().setCallback(new MessageBarHelper.MessageBarHelperCallback() {
            @Override
            public void showRatingMessageBar() {
                mKeyboardSwitcher.getMessageBarView().setBackgroundColor(
                        getResources().getColor(R.color.review_bar_bg_color));
                String ratingBarMessage = getResources().getString(R.string.ratings_bar_title);
                // Rating bar: tapping the message hides the bar and opens the rate dialog, while
                // the close action hides it and goes straight to the close dialog.
                mKeyboardSwitcher.getMessageBarView().configure(ratingBarMessage,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mKeyboardSwitcher.updateMessageBarVisibility(false);
                                showRateDialog();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mKeyboardSwitcher.updateMessageBarVisibility(false);
                                showCloseRatingDialog();
                            }
                        });
                mKeyboardSwitcher.updateMessageBarVisibility(true);
            }

            @Override
            public void showAppMessageBar(final String appVersionName) {
                // With a null version, or before the message bar view exists, nothing is shown or
                // recorded, so the same version can be offered again later.
                if (appVersionName != null && mKeyboardSwitcher
                        .getMessageBarView() != null) {
                    // Dots are not allowed in resource names, so "1.0.1" becomes the key
                    // "app_message_1_0_1".
                    String appMessageStringKey = APP_MESSAGE_STRING_PREFIX
                            + appVersionName.replace(".", "_");
                    int resId = getResources().getIdentifier(appMessageStringKey,
                            "string", getPackageName());
                    // getIdentifier returns 0 when no string has that name, so a version without a
                    // message shows nothing and is not recorded as shown.
                    if (resId != 0) {
                        mKeyboardSwitcher.getMessageBarView().setBackgroundColor(
                                getResources().getColor(R.color.colorPrimary));
                        // The close action hides the bar and records the version through
                        // setAppMessageShown; by default, tapping the message does the same.
                        View.OnClickListener messageBarCloseClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mKeyboardSwitcher.updateMessageBarVisibility(false);
                                MessageBarHelper.getInstance()
                                        .setAppMessageShown(TalkTypeMainInputMethodService.this,
                                                appVersionName);
                            }
                        };
                        boolean shouldShowAppMessage = true;
                        View.OnClickListener messageBarClickListener =
                                messageBarCloseClickListener;
                        // Version rules: "1.1.0" is shown only when swipe is enabled, and "1.0.1"
                        // only on Lollipop or later, where tapping the message also opens
                        // settings. Any other version that has a resource is shown.
                        switch (appVersionName) {
                            case "1.1.0":
                                shouldShowAppMessage = TensorFlowHelper.isSwipeEnabled();
                                break;
                            case "1.0.1":
                                shouldShowAppMessage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
                                messageBarClickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mKeyboardSwitcher.updateMessageBarVisibility(false);
                                        MessageBarHelper.getInstance()
                                                .setAppMessageShown(TalkTypeMainInputMethodService.this,
                                                        appVersionName);
                                        SettingUtils.showSettings(TalkTypeMainInputMethodService.this);
                                    }
                                };
                                break;
                        }
                        if (shouldShowAppMessage) {
                            String appMessage = getResources().getString(resId);
                            mKeyboardSwitcher.getMessageBarView().configure(appMessage,
                                    messageBarClickListener, messageBarCloseClickListener);
                            mKeyboardSwitcher.updateMessageBarVisibility(true);
                        } else {
                            // A skipped message is still recorded through setAppMessageShown, so
                            // this version is not checked again.
                            MessageBarHelper.getInstance()
                                    .setAppMessageShown(TalkTypeMainInputMethodService.this,
                                            appVersionName);
                        }
                    }
                }
            }

            @Override
            public void hideMessageBar() {
                mKeyboardSwitcher.updateMessageBarVisibility(false);
            }
        });
    }

    /**
     * First rating step: yes calls neverShowAgain before opening the rating page, and no moves on
     * to the feedback dialog.
     */
    protected void showRateDialog() {
        mKeyboardSwitcher.createAlertDialog().setMessage(R.string.ratings_rate_description)
                .setPositiveButton(R.string.ratings_rate_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RatingsHelper.neverShowAgain(TalkTypeMainInputMethodService.this);
                        mKeyboardSwitcher.hideAllAlerts();
                        RatingsHelper.rateNow(TalkTypeMainInputMethodService.this);
                    }
                }).setNegativeButton(R.string.ratings_rate_no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeedbackDialog();
            }
        }).show();
    }

    /**
     * Feedback step: yes defers the prompt with remindMeLater and starts a feedback activity, and
     * no leads to the close dialog.
     */
    protected void showFeedbackDialog() {
        mKeyboardSwitcher.createAlertDialog().setMessage(R.string.ratings_feedback_description)
                .setPositiveButton(R.string.ratings_feedback_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RatingsHelper.remindMeLater(TalkTypeMainInputMethodService.this);
                        mKeyboardSwitcher.hideAllAlerts();
                        Intent feedbackIntent = SendFeedback.createIntent(TalkTypeMainInputMethodService.this);
                        // When no app can handle the intent, startActivity throws
                        // ActivityNotFoundException, which would otherwise crash the service.
                        try {
                            startActivity(feedbackIntent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "No activity can handle the intent", e);
                        }
                    }
                }).setNegativeButton(R.string.ratings_feedback_no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCloseRatingDialog();
            }
        }).show();
    }

    /**
     * Final step, reached from the bar's close action or the feedback dialog: yes means remind
     * later, no means never prompt again, and both hide every alert.
     */
    protected void showCloseRatingDialog() {
        mKeyboardSwitcher.createAlertDialog().setMessage(R.string.ratings_close_description)
                .setPositiveButton(R.string.ratings_close_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RatingsHelper.remindMeLater(TalkTypeMainInputMethodService.this);
                        mKeyboardSwitcher.hideAllAlerts();
                    }
                }).setNegativeButton(R.string.ratings_close_no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingsHelper.neverShowAgain(TalkTypeMainInputMethodService.this);
                mKeyboardSwitcher.hideAllAlerts();
            }
        }).show();
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd, int composingSpanStart,
                                  int composingSpanEnd) {
        // While the voice view is the visible keyboard, only it gets selection updates, and
        // LatinIME's handling is skipped rather than run alongside.
        View visibleKeyboard = mKeyboardSwitcher.getVisibleKeyboardView();
        if (visibleKeyboard instanceof TalkTypeView) {
            ((TalkTypeView) visibleKeyboard).onUpdateSelection(
                    oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                    composingSpanStart, composingSpanEnd);
        } else {
            super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                    composingSpanStart, composingSpanEnd);
        }
    }

    @Override
    public void onViewClicked(boolean focusChanged) {
        // Same routing as onUpdateSelection: clicks go to the voice view instead of LatinIME while
        // it is showing.
        View visibleKeyboard = mKeyboardSwitcher.getVisibleKeyboardView();
        if (visibleKeyboard instanceof TalkTypeView) {
            ((TalkTypeView) visibleKeyboard).onViewClicked(focusChanged);
        } else {
            super.onViewClicked(focusChanged);
        }
    }

    @Override
    public void onEvent(@Nonnull final Event event) {
        // The shortcut key code finishes the current input instead of being handled as code input.
        if (event.mKeyCode == Constants.CODE_SHORTCUT) {
            mInputLogic.finishInput();
        } else {
            // Other keys run through the input logic with the current settings, shift mode and
            // script, and the returned transaction drives the follow-up state updates.
            final InputTransaction completeInputTransaction =
                    mInputLogic.onCodeInput(mSettings.getCurrent(), event,
                            mKeyboardSwitcher.getKeyboardShiftMode(),
                            mKeyboardSwitcher.getCurrentKeyboardScriptId(), mHandler);
            updateStateAfterInputTransaction(completeInputTransaction);
        }
        // Runs for both branches, including the shortcut, passing the event with the current
        // auto-caps and recapitalize states to the switcher.
        mKeyboardSwitcher.onEvent(event, getCurrentAutoCapsState(), getCurrentRecapitalizeState());
    }

    @Override
    public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
        super.onStartInputView(editorInfo, restarting);
        Log.d(TAG, "onStartInputView restarting = " + restarting);
        // Either view may not have been created yet, hence the null checks. Both get the new
        // editor's info, and any voice recognition left from the previous field is cancelled.
        final TalkTypeView talkTypeView = mKeyboardSwitcher.getTalkTypeView();
        if (talkTypeView != null) {
            talkTypeView.updateEditorInfo(getCurrentInputEditorInfo());
            talkTypeView.cancelVoiceRecognition();
        }
        final EmojiPalettesView emojiPalettesView = mKeyboardSwitcher.getEmojiPalettesView();
        if (emojiPalettesView != null) {
            emojiPalettesView.updateEditorInfo(getCurrentInputEditorInfo());
        }
        // Each input start schedules a swipe data upload and refreshes the analytics text and
        // voice counts; onFinishInputView refreshes the counts again.
        SwipeDataUploadManager.getInstance().scheduleSendToServer();
        AnalyticsManager.getInstance().setTextAndVoiceCount();
    }

    @Override
    public void onWindowShown() {
        Log.d(TAG, "onWindowShown");
        super.onWindowShown();
        // The helper is handed the service each time the window appears, after LatinIME has
        // handled the show.
        MessageBarHelper.getInstance().processAppLaunch(this);
    }

    @Override
    public void onWindowHidden() {
        Log.d(TAG, "onWindowHidden");
        // Voice recognition is cancelled before LatinIME hides the window; after that, analytics
        // are notified, open alerts are dismissed and the app version is saved.
        final TalkTypeView talkTypeView = mKeyboardSwitcher.getTalkTypeView();
        if (talkTypeView != null) {
            talkTypeView.cancelVoiceRecognition();
        }
        super.onWindowHidden();
        AnalyticsManager.getInstance().onKeyboardHidden();
        mKeyboardSwitcher.hideAllAlerts();
        TTConfig.getInstance().saveAppVersion(getApplicationContext());
    }


    @Override
    public void onFinishInputView(boolean finishingInput) {
        Log.d(TAG, "onFinishInputView");
        super.onFinishInputView(finishingInput);
        // Swipe data and picked suggestions are written to file each time the input view finishes,
        // and the quick share bar state is reset.
        SwipeDataUploadManager.getInstance().commitToFile();
        PickedSuggestionManager.getInstance().writeToFile();
        QuickShareManager.getInstance().resetQuickShareBarState();
        AnalyticsManager.getInstance().setTextAndVoiceCount();
    }

    // This is overriding /inputmethod/latin/LatinIME.java
    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes a visible quick share view and returns true, consuming the key so
        // LatinIME does not also act on it; otherwise normal handling applies.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && QuickShareManager.getInstance().isQuickShareViewVisible()) {
            QuickShareManager.getInstance().hideQuickShareView(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Voice recognition and analytics are shut down before super.onDestroy(), while the views
        // are still reachable through mKeyboardSwitcher.
        final TalkTypeView talkTypeView = mKeyboardSwitcher.getTalkTypeView();
        if (talkTypeView != null) {
            talkTypeView.cancelVoiceRecognition();
        }
        AnalyticsManager.getInstance().onDestroy();
        // The helper's callback holds this service and its views, so it goes with the service.
        MessageBarHelper.getInstance().setCallback(null);
        super.onDestroy();
    }
}
