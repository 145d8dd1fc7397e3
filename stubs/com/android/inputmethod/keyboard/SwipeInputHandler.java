// Stands in for AOSP LatinIME's gesture typing (the pointer tracker's batch input, InputLogic's gesture commit and the suggestion strip): tells a slide across the text keyboard's letters from taps and types the word that TalkType's swipe decoder reads from it.
package com.android.inputmethod.keyboard;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.android.inputmethod.latin.LatinIME;
import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;
import com.baidu.research.talktype.R;
import com.baidu.research.talktype.util.AnalyticsManager;
import com.baidu.research.talktype.util.PickedSuggestionManager;
import com.baidu.research.talktype.util.SwipeDataHelper;
import com.baidu.research.talktype.util.TensorFlowHelper;

import java.util.ArrayList;
import java.util.Locale;

public final class SwipeInputHandler implements View.OnTouchListener {
    private final LatinIME mLatinIME;
    private final Keyboard mKeyboard;
    private final ViewGroup mStrip;
    private final View mTrainingView;
    /** The swipe's points: time since the finger went down, x and y in the keyboard's pixels. */
    private final ArrayList<int[]> mPoints = new ArrayList<>();
    private Keyboard.Key mStartKey;
    private boolean mSwiping;
    private long mDownTime;
    /** The text the last swipe typed, while the strip offers its alternatives. */
    private String mCommitted;
    private boolean mCapitalize;

    public SwipeInputHandler(final LatinIME latinIME, final Keyboard keyboard,
            final ViewGroup strip, final View trainingView) {
        mLatinIME = latinIME;
        mKeyboard = keyboard;
        mStrip = strip;
        mTrainingView = trainingView;
    }

    /**
     * A touch that starts on a letter and leaves its key is a swipe: the keyboard's own key press
     * is cancelled and the rest of the touch is collected here. Other touches stay taps.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        if (!TensorFlowHelper.isSwipeEnabled() || ((KeyboardView) view).getKeyboard() != mKeyboard) {
            return false;
        }
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int x = (int) event.getX() - left;
        final int y = (int) event.getY() - top;
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mPoints.clear();
            mSwiping = false;
            mDownTime = event.getDownTime();
            mStartKey = letterKeyAt(x, y);
        }
        if (mStartKey == null) {
            return false;
        }
        for (int h = 0; h < event.getHistorySize(); h++) {
            mPoints.add(new int[] {(int) (event.getHistoricalEventTime(h) - mDownTime),
                    (int) event.getHistoricalX(h) - left, (int) event.getHistoricalY(h) - top});
        }
        mPoints.add(new int[] {(int) (event.getEventTime() - mDownTime), x, y});
        if (!mSwiping && action == MotionEvent.ACTION_MOVE && !mStartKey.isInside(x, y)) {
            mSwiping = true;
            final MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            view.onTouchEvent(cancel);
            cancel.recycle();
        }
        final boolean swiping = mSwiping;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mStartKey = null;
            mSwiping = false;
            if (swiping && action == MotionEvent.ACTION_UP) {
                onSwipe();
            }
        }
        return swiping;
    }

    private Keyboard.Key letterKeyAt(final int x, final int y) {
        for (final Keyboard.Key key : mKeyboard.getKeys()) {
            if (Character.isLetter(key.codes[0]) && key.isInside(x, y)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Decodes the swipe. On the training panel its word goes to the training; otherwise the best
     * word (the learned pick first) is typed with a space and the others fill the strip.
     */
    private void onSwipe() {
        final int n = mPoints.size();
        final int[] t = new int[n], x = new int[n], y = new int[n];
        for (int i = 0; i < n; i++) {
            t[i] = mPoints.get(i)[0];
            x[i] = mPoints.get(i)[1];
            y[i] = mPoints.get(i)[2];
        }
        final float[] modelT = SwipeDataHelper.scaledTForModel(t, 0, n);
        final float[] modelX = SwipeDataHelper.scaledXForModel(x, mKeyboard.getMinWidth(), 0, n);
        final float[] modelY = SwipeDataHelper.scaledYForModel(y, mKeyboard.getHeight(), 0, n);
        final ArrayList<String> words =
                TensorFlowHelper.getSuggestionsFromCoords(modelT, modelX, modelY, true);
        if (words.isEmpty()) {
            return;
        }
        final StringBuilder record = new StringBuilder(words.get(0));
        for (int i = 0; i < n; i++) {
            record.append(String.format(Locale.US, "\t%.0f,%.1f,%.1f", modelT[i], modelX[i],
                    modelY[i]));
        }
        SwipeDataUploadManager.getInstance().addSwipeRecord(record.toString());
        if (mTrainingView.getVisibility() == View.VISIBLE) {
            SwipeTrainingManager.getInstance().onSwipeDecoded(words.get(0));
            return;
        }
        final ArrayList<SuggestedWordInfo> suggestions = new ArrayList<>();
        for (int i = 0; i < words.size(); i++) {
            suggestions.add(new SuggestedWordInfo(words.get(i), words.size() - i, words));
        }
        final ArrayList<SuggestedWordInfo> ordered =
                PickedSuggestionManager.getInstance().overrideSuggestionOrder(suggestions, words);
        mCapitalize = mKeyboard.isShifted();
        commit(ordered.get(0).getWord());
        AnalyticsManager.getInstance().incrSessionProp(AnalyticsManager.PROP_SWIPE_WORDS, 1);
        mStrip.removeAllViews();
        for (final SuggestedWordInfo suggestion : ordered.subList(1, ordered.size())) {
            final TextView word = (TextView) LayoutInflater.from(mStrip.getContext())
                    .inflate(R.layout.suggestion_word, mStrip, false);
            word.setText(suggestion.getWord());
            word.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    pick(suggestion);
                }
            });
            mStrip.addView(word);
        }
        mStrip.setVisibility(mStrip.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /** A word tapped in the strip replaces the swiped word, and the pick is learned. */
    private void pick(final SuggestedWordInfo suggestion) {
        final InputConnection ic = mLatinIME.getCurrentInputConnection();
        if (ic != null && mCommitted != null
                && TextUtils.equals(mCommitted, ic.getTextBeforeCursor(mCommitted.length(), 0))) {
            ic.deleteSurroundingText(mCommitted.length(), 0);
            PickedSuggestionManager.getInstance().addPickedSuggestion(suggestion);
            AnalyticsManager.getInstance().incrSessionProp(
                    AnalyticsManager.PROP_SWIPE_SUGGESTION_PICKED, 1);
            commit(suggestion.getWord());
        }
        clearSuggestions();
    }

    private void commit(final String word) {
        mCommitted = (mCapitalize ? word.substring(0, 1).toUpperCase(Locale.getDefault())
                + word.substring(1) : word) + " ";
        mLatinIME.onTextInput(mCommitted);
    }

    /** Typing anything else, or leaving the text keyboard, empties the strip. */
    public void clearSuggestions() {
        mCommitted = null;
        mStrip.removeAllViews();
        mStrip.setVisibility(View.GONE);
    }
}
