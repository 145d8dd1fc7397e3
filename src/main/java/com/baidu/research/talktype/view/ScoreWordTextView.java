/*
 * Text view that shows a ScoredWord's text and keeps the word itself for later lookup, with
 * autofit sizing turned off by both constructors.
 */
package com.baidu.research.talktype.view;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.research.talktype.model.ScoredWord;
import me.grantland.widget.AutofitTextView;

public class ScoreWordTextView extends AutofitTextView {

    protected ScoredWord mScoreWord;

    public ScoreWordTextView(Context context) {
        super(context);
        init();
    }

    public ScoreWordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setSizeToFit(false);
    }

    public ScoredWord getScoreWord() {
        return mScoreWord;
    }

    /**
     * Passing null clears the displayed text to empty.
     */
    public void setScoreWord(ScoredWord scoreWord) {
        mScoreWord = scoreWord;
        if(mScoreWord != null) {
            setText(mScoreWord.getText());
        } else {
            setText("");
        }
    }
}
