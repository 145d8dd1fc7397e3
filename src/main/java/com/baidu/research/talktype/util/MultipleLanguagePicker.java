/*
 * Keeps the latest sequence id and score reported for each of two languages, and says whether the
 * report just made should update the transcription; reset clears both sides.
 */
package com.baidu.research.talktype.util;

public class MultipleLanguagePicker {
    /**
     * 1 is the unset value, also restored by reset, and a language still at 1 blocks any update.
     */
    private double englishScore = 1;
    private double chineseScore = 1;

    private int englishSequenceId;
    private int chineseSequenceId;

    public static final int ENGLISH = 0;
    public static final int CHINESE = 1;

    public boolean shouldUpdateTranscription(int language, int sequenceId, double score) {
        boolean shouldUpdateTranscription = false;

        if (language == ENGLISH) {
            englishSequenceId = sequenceId;
            englishScore = score;
            // Both sides need a sequence id of 3 or more. English wins unless it trails Chinese by
            // 0.15 or more: 0.80 against 0.90 gives -0.10, so the result is true.
            if (englishSequenceId >= 3 && chineseSequenceId >= 3) {
                if (englishScore != 1 && chineseScore != 1 && englishScore - chineseScore > -0.15) {
                    shouldUpdateTranscription = true;
                }
            }
        } else {
            chineseSequenceId = sequenceId;
            chineseScore = score;

            if (englishSequenceId >= 3 && chineseSequenceId >= 3) {
                // Chinese must lead by more than 0.15: 0.90 against 0.80 gives 0.10, so the result
                // is false. The margin favours English.
                if (englishScore != 1 && chineseScore != 1 && chineseScore - englishScore > 0.15) {
                    shouldUpdateTranscription = true;
                }
            }
        }

        return shouldUpdateTranscription;
    }

    public void reset() {
        englishScore = 1;
        chineseScore = 1;
        englishSequenceId = 0;
        chineseSequenceId = 0;
    }
}
