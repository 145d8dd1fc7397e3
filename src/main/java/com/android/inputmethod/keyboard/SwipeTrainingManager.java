package com.android.inputmethod.keyboard;

import android.content.Context;

import com.android.inputmethod.latin.SwipeTrainingView;
import com.baidu.research.talktype.R;

/**
 * Drives the swipe-training screen: shows one training word at a time, compares the word the swipe
 * decoder produced with it, and moves on with Retry/Next.
 */
public class SwipeTrainingManager implements SwipeTrainingView.Callback {
    private static final SwipeTrainingManager sInstance = new SwipeTrainingManager();

    private String[] mTrainingWords = new String[0];
    private int mWordIndex;
    private SwipeTrainingView mView;

    public static SwipeTrainingManager getInstance() {
        return sInstance;
    }

    /** Loads the training words and starts again from the first one. */
    public void initData(Context context) {
        // Restarts at the first word, since the old index may not fit the new array.
        mTrainingWords = context.getResources().getStringArray(R.array.swipe_training_words);
        mWordIndex = 0;
    }

    public void setView(SwipeTrainingView view) {
        mView = view;
        mView.setTrainingViewCallback(this);
        showCurrentWord();
    }

    public String getExpectedWord() {
        // With no words loaded the expected word is "", so no index is read from an empty array.
        return mTrainingWords.length == 0 ? "" : mTrainingWords[mWordIndex];
    }

    /** The swipe decoder's word for the last swipe on the training screen. */
    public void onSwipeDecoded(String actualWord) {
        if (mView == null) {
            return;
        }
        mView.displayActualWord(actualWord);
        // Case is ignored; a null result counts as incorrect.
        if (getExpectedWord().equalsIgnoreCase(actualWord)) {
            mView.showCorrectState();
        } else {
            mView.showIncorrectState();
        }
    }

    @Override
    public void onRetryBtnClicked() {
        showCurrentWord();
    }

    @Override
    public void onNextBtnClicked() {
        if (mTrainingWords.length > 0) {
            // Wraps from the last word back to the first.
            mWordIndex = (mWordIndex + 1) % mTrainingWords.length;
        }
        showCurrentWord();
    }

    private void showCurrentWord() {
        // Needs setView to have run first; mView is not checked here.
        mView.resetState();
        mView.displayExpectedWord(getExpectedWord());
    }
}
