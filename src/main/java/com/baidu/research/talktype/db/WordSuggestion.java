/*
 * Holds an original word, a suggested word and a percentage. The words are kept in an EditedWord,
 * so a null or empty word makes the constructor throw.
 */
package com.baidu.research.talktype.db;

public class WordSuggestion {
    private final EditedWord mEditedWord;
    private final float mPercentage;

    public WordSuggestion(final String originalWord, final String finalWord, final float percentage) {
        mEditedWord = new EditedWord(originalWord, finalWord);
        mPercentage = percentage;
    }

    public String originalWord() { return mEditedWord.getBegin(); }

    public String suggestedWord() { return mEditedWord.getEnd(); }

    public float getPercentage() { return mPercentage; }
}
