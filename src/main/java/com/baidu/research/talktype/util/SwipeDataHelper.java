package com.baidu.research.talktype.util;

/**
 * Provides helper methods for Swipe Inference
 */

public abstract class SwipeDataHelper {
  /**
   * The fixed keyboard size, in model units, that swipe coordinates are scaled to.
   */
  public static final float SWIPE_MODEL_KEYBOARD_WIDTH = 375;
  public static final float SWIPE_MODEL_KEYBOARD_HEIGHT = 216;

  /**
   * Returns the index of the first zero after position 0, treating it as the end of the padding.
   * Index 0 is skipped so that a starting time of 0 is kept. For example {0,3,5,0,0} gives 3; with
   * no later zero, the full length is returned.
   */
  public static int getLengthAfterTrim(int[] tInts) {
    int maxLength = 0;
    for (int i = 0; i < tInts.length; i++) {
      if (i > 0 && (tInts[i] == 0)) {
        maxLength = i;
        break;
      }
    }
    if (maxLength == 0) {
      maxLength = tInts.length;
    }
    return maxLength;
  }

  /**
   * Scales coordinates to match Swipe Model requirement
   */
  public static float[] scaledXForModel(int[] xInts, int keyboardWidth, int offset,
          int arrayLength) {
    float[] xFloats;

    // An offset past the end yields an empty array rather than a negative size.
    if (offset > arrayLength) {
      xFloats = new float[0];
    } else {
      xFloats = new float[arrayLength - offset];

      for (int i = offset; i < arrayLength; i++) {
        xFloats[i - offset] = scaledXForModel(xInts[i], keyboardWidth);
      }
    }
    return xFloats;
  }

  /**
   * Scales coordinates to match Swipe Model requirement
   */
  protected static float scaledXForModel(int xInt, int keyboardWidth) {
    // Example: with a keyboard 750 pixels wide, x=300 maps to 300*(375/750)=150.
    return xInt * (SWIPE_MODEL_KEYBOARD_WIDTH / keyboardWidth);
  }

  /**
   * Scales coordinates to match Swipe Model requirement
   */
  public static float[] scaledYForModel(int[] yInts, int keyboardHeight, int offset,
          int arrayLength) {
    float[] yFloats;

    if (offset > arrayLength) {
      yFloats = new float[0];
    } else {
      yFloats = new float[arrayLength - offset];

      for (int i = offset; i < arrayLength; i++) {
        yFloats[i - offset] = scaledYForModel(yInts[i], keyboardHeight);
      }
    }
    return yFloats;
  }

  /**
   * Scales coordinates to match Swipe Model requirement
   */
  protected static float scaledYForModel(int yInt, int keyboardHeight) {
    // Flips the y axis so that 0 is the bottom of the keyboard, clamped at 0, then scales it.
    // Example: with a height of 432, y=100 gives (432-100)*0.5=166.
    return Math.max(0.0f, (float) keyboardHeight - yInt)
            * (SWIPE_MODEL_KEYBOARD_HEIGHT / keyboardHeight);
  }

  /**
   * Scales time stamps to match Swipe Model requirement
   */
  public static float[] scaledTForModel(int[] tInts, int offset, int arrayLength) {

    float[] tFloats;

    if (offset > arrayLength) {
      tFloats = new float[0];
    } else {
      tFloats = new float[arrayLength - offset];
      for (int i = offset; i < arrayLength; i++) {
        tFloats[i - offset] = scaledTForModel(tInts[i]);
      }
    }

    return tFloats;
  }

  /**
   * Scales time stamps to match Swipe Model requirement
   */
  protected static float scaledTForModel(int tInt) {
    // Time stamps are multiplied by 10 before they go to the model.
    return tInt * 10.0f;
  }

}
