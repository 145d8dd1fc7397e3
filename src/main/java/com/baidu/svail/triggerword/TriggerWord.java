/*
 * Holds one keyword, lowercased on construction, with its threshold and last score. The score
 * starts at Float.MAX_VALUE until setScore replaces it.
 */
package com.baidu.svail.triggerword;

public class TriggerWord {

  private final String mKeyword;
  private final float mThreshold;
  private float mCtcScore = Float.MAX_VALUE;

  public TriggerWord(String keyword, float threshold) {
    // keyword must not be null; toLowerCase uses the default locale.
    mKeyword = keyword.toLowerCase();
    mThreshold = threshold;
  }

  public String getKey() {
    return mKeyword;
  }

  public float getThreshold() {
    return mThreshold;
  }

  public void setScore(float ctcScore) {
    mCtcScore = ctcScore;
  }

  public float getScore() {
    return mCtcScore;
  }

  @Override public String toString() {
    return mKeyword + " (" + mThreshold + ") :" + mCtcScore;
  }
}
