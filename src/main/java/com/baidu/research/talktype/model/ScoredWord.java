package com.baidu.research.talktype.model;

/**
 * One candidate word with its recognition confidence (0..1; 1.0 means certain).
 */
public class ScoredWord {
    private String mText;
    private double mScore;

    public ScoredWord(String text, double score) {
        mText = text;
        mScore = score;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public double getScore() {
        return mScore;
    }

    /**
     * True only for a single whitespace character, so an empty word is not a space.
     */
    public boolean isSpace() {
        // " " and "\n" count as spaces; "" and two spaces do not. The text must not be null here.
        return mText.length() == 1 && Character.isWhitespace(mText.charAt(0));
    }
}
