// Stands in for AOSP LatinIME's class of this name: only SuggestedWordInfo, one candidate word of the strip.
package com.android.inputmethod.latin;

import java.util.ArrayList;

/**
 * Only this nested class; AOSP's SuggestedWords holds the list too.
 */
public class SuggestedWords {
    public static final class SuggestedWordInfo {
        private final String mWord;
        private final ArrayList<String> mOtherSuggestions;
        /** Ranks the candidates; TalkType rewrites it when it reorders them, so it is not final. */
        public int mScore;

        public SuggestedWordInfo(final String word, final int score,
                final ArrayList<String> otherSuggestions) {
            mWord = word;
            mScore = score;
            mOtherSuggestions = otherSuggestions;
        }

        public String getWord() {
            return mWord;
        }

        /** The alternative candidates offered along with this word. */
        public ArrayList<String> getOtherSuggestions() {
            return mOtherSuggestions;
        }

        @Override
        public String toString() {
            return mWord;
        }
    }
}
