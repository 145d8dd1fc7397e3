/*
 * A panel that shows the word the user is expected to swipe next to the word actually recognized,
 * colors the result, and offers retry and next buttons. It plugs into the quick-share view system:
 * showView prepares the SwipeTrainingManager singleton and hands it this view, which can then
 * drive the display and state methods. Button presses go to two separate listeners: retry and next
 * reach the Callback given to setTrainingViewCallback, while back and hideView reach the
 * QuickShareViewCallback. The widget fields exist only after onFinishInflate binds them, so the
 * display methods must not run before inflation finishes.
 */
package com.android.inputmethod.latin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.inputmethod.keyboard.SwipeTrainingManager;
import com.baidu.research.talktype.R;
import com.baidu.research.talktype.quickshare.model.QuickShareModule;
import com.baidu.research.talktype.quickshare.view.QuickShareViewInterface;

public class SwipeTrainingView extends LinearLayout implements QuickShareViewInterface {
    @Bind(R.id.expectedWord)
    TextView mExpectedWord;

    @Bind(R.id.actualWord)
    TextView mActualWord;

    @Bind(R.id.retryBtn)
    Button mRetryBtn;

    @Bind(R.id.nextBtn)
    Button mNextBtn;

    /**
     * Receives onViewHidden when back is pressed or hideView is called; may be null.
     */
    private QuickShareViewCallback mQuickShareCallback;

    /**
     * Receives retry and next presses; may be null, in which case those presses do nothing.
     */
    private Callback mTrainingViewCallback;

    private QuickShareModule mQuickShareModule;

    public SwipeTrainingView(Context context) {
        super(context);
    }

    public SwipeTrainingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeTrainingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTrainingViewCallback(Callback trainingViewCallback) {
        mTrainingViewCallback = trainingViewCallback;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding must wait until inflation is done, because the child views it looks up do not
        // exist before then.
        ButterKnife.bind(this);
    }

    public void displayExpectedWord(String expectedWord) {
        mExpectedWord.setText(expectedWord);
    }

    public void displayActualWord(String actualWord) {
        mActualWord.setText(actualWord);
    }

    /**
     * Returns to the neutral state: both buttons disabled, and the actual word cleared and shown
     * in black.
     */
    public void resetState() {
        mRetryBtn.setEnabled(false);
        mNextBtn.setEnabled(false);

        mActualWord.setTextColor(Color.BLACK);
        mActualWord.setText("");

    }

    /**
     * Only recolors the text; the buttons keep whatever enabled state they had, which is disabled
     * after resetState.
     */
    public void showCorrectState() {
        mActualWord.setTextColor(Color.GREEN);
    }

    /**
     * A miss enables both buttons so the user can choose to retry or move on.
     */
    public void showIncorrectState() {
        mRetryBtn.setEnabled(true);
        mNextBtn.setEnabled(true);
        mActualWord.setTextColor(Color.RED);
    }

    @OnClick(R.id.retryBtn)
    public void retryBtnClicked() {
        // The null check makes presses before a callback is registered harmless no-ops.
        if(mTrainingViewCallback != null) {
            mTrainingViewCallback.onRetryBtnClicked();
        }
    }

    @OnClick(R.id.nextBtn)
    public void nextBtnClicked() {
        if(mTrainingViewCallback != null) {
            mTrainingViewCallback.onNextBtnClicked();
        }
    }

    @OnClick(R.id.back)
    public void backBtnClicked() {
        if(mQuickShareCallback != null) {
            mQuickShareCallback.onViewHidden();
        }
    }

    @Override
    public QuickShareViewCallback getCallback() {
        return mQuickShareCallback;
    }

    @Override
    public void setCallback(QuickShareViewCallback callback) {
        mQuickShareCallback = callback;
    }

    @Override
    public void setQuickShareModule(QuickShareModule quickShareModule) {
        mQuickShareModule = quickShareModule;
    }

    @Override
    public void showView(int iconPosition) {
        // Initializes the manager's data with this view's context first, then registers this view
        // with it.
        SwipeTrainingManager.getInstance().initData(getContext());
        SwipeTrainingManager.getInstance().setView(this);
    }

    @Override
    public void hideView(boolean animated) {
        // The animated flag is ignored; hiding takes the same path as the back button, so the
        // quick-share callback sees both the same way.
        backBtnClicked();
    }

    @Override
    public void redoSearch() {

    }

    @Override
    public void onKeyboardChanged(boolean showingSpeechLayout) {

    }

    /**
     * Implemented by whoever drives training; receives the two button presses forwarded above.
     */
    public interface Callback {
        void onRetryBtnClicked();
        void onNextBtnClicked();
    }
}
