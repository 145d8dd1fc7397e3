package com.baidu.research.talktype.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One token position of a dictated utterance (a word, a space or a punctuation mark): the current
 * word shown plus its scored alternatives, and its character range in the joined sentence.
 * Equality stays identity-based.
 */
public class WordBlock {
    /**
     * Shape of one entry of the speech server's "suggestions" array (one word position):
     * {"words": [{"word": "hello", "score": 0.93}, {"word": "yellow", "score": 0.05}, ...]},
     * the n-best words for that position, best first.
     */
    public static final String JSON_WORDS = "words";
    public static final String JSON_WORD = "word";
    public static final String JSON_SCORE = "score";

    private ScoredWord mCurrentWord;
    private ArrayList<ScoredWord> mWords = new ArrayList<ScoredWord>();
    private WordBlockRange mRange;
    private double mThreshold;

    public WordBlock(String text) {
        // A text-only block is certain (score 1.0) and lists itself as its only word; mThreshold
        // stays 0.
        mCurrentWord = new ScoredWord(text, 1.0);
        mWords.add(mCurrentWord);
    }

    /**
     * Keeps the words scoring at least the threshold; the best one becomes the current word, or
     * "" when none is left.
     */
    public WordBlock(JSONObject suggestionJson, double confidenceThreshold) {
        mThreshold = confidenceThreshold;
        JSONArray words = suggestionJson == null ? null : suggestionJson.optJSONArray(JSON_WORDS);
        for (int i = 0; words != null && i < words.length(); i++) {
            JSONObject w = words.optJSONObject(i);
            if (w == null) {
                continue;
            }
            // A missing word reads as "" (always dropped) and a missing score as 0 (kept only at
            // threshold 0).
            ScoredWord sw = new ScoredWord(w.optString(JSON_WORD), w.optDouble(JSON_SCORE, 0));
            if (sw.getScore() >= confidenceThreshold && !sw.getText().isEmpty()) {
                int at = 0;
                // Keeps the list sorted highest score first; a tie goes after the words already
                // there, so 0.5, 0.9, 0.5 end as 0.9, first 0.5, second 0.5.
                while (at < mWords.size() && mWords.get(at).getScore() >= sw.getScore()) {
                    at++;
                }
                mWords.add(at, sw);
            }
        }
        // Never left empty: a "" word scoring 0 keeps getCurrentWord non-null.
        if (mWords.isEmpty()) {
            mCurrentWord = new ScoredWord("", 0);
            mWords.add(mCurrentWord);
        } else {
            mCurrentWord = mWords.get(0);
        }
    }

    public static WordBlock createWordBlockWithText(String text) {
        return new WordBlock(text);
    }

    public ScoredWord getCurrentWord() {
        return mCurrentWord;
    }

    public List<ScoredWord> getWords() {
        // This is the block's own list; changes to it change the block.
        return mWords;
    }

    /**
     * The alternatives to offer, best first: every word but the current one, without blanks,
     * repeats of the current text and words below the threshold.
     */
    public ArrayList<ScoredWord> filteredWords() {
        ArrayList<ScoredWord> result = new ArrayList<ScoredWord>();
        for (ScoredWord sw : mWords) {
            // Compares by identity, then by text, so another entry spelling the current word is
            // left out too.
            if (sw != mCurrentWord && sw.getText().trim().length() > 0
                    && !sw.getText().equals(mCurrentWord.getText()) && sw.getScore() >= mThreshold) {
                int at = 0;
                while (at < result.size() && result.get(at).getScore() >= sw.getScore()) {
                    at++;
                }
                result.add(at, sw);
            }
        }
        return result;
    }

    public WordBlockRange getRange() {
        return mRange;
    }

    public void setRange(WordBlockRange range) {
        mRange = range;
    }

    /**
     * Half-open character range [start, end).
     */
    public static class WordBlockRange {
        private final int mStart;
        private final int mEnd;

        public WordBlockRange(int start, int end) {
            mStart = start;
            mEnd = end;
        }

        /** True when other lies fully inside this range. */
        public boolean contains(WordBlockRange other) {
            // [2, 5) contains [3, 5) but not [3, 6).
            return other.mStart >= mStart && other.mEnd <= mEnd;
        }

        /** True when other lies entirely after this range. */
        public boolean isAfter(WordBlockRange other) {
            // [0, 4) with other [4, 6) gives true, since 4 already lies outside [0, 4).
            return other.mStart >= mEnd;
        }
    }
}
