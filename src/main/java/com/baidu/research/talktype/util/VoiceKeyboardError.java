/*
 * Voice keyboard error made of a Code category and a message, with static helpers that map numeric
 * ASR session error codes to a category.
 */
package com.baidu.research.talktype.util;

public class VoiceKeyboardError {

  public static enum Code {
    UNKNOWN, NETWORK,
    SERVER,
    CLIENT,
    CLIENT_PERMISSION,
    CLIENT_LOW_POWER_MODE_NO_WHITELIST,
    CLIENT_LOW_POWER_MODE_WHITELSIT_AVAILABLE
  }

  public static Code getErrorCodeFromAsrSessionErrors(String errorCodeString) {
    Code code = Code.UNKNOWN;

    // The string must be a decimal integer. Otherwise parseInt throws NumberFormatException, which
    // is not caught here.
    Integer errorCodeInteger = Integer.parseInt(errorCodeString);

    if (errorCodeInteger != null) {
      int errorCodeInt = errorCodeInteger.intValue();
      code = getErrorCodeFromAsrSessionErrors(errorCodeInt);
    }
    return code;
  }

  public static Code getErrorCodeFromAsrSessionErrors(int errorCodeInt) {
    Code code = Code.UNKNOWN;
    // Codes 1, 2, 4 and 6 count as server errors; 3, 5, 7 and 8 as client errors; and 9 as a
    // permission error. Any other value stays UNKNOWN, and NETWORK and the low-power codes are
    // never returned here.
    switch (errorCodeInt) {
      case 1:
      case 2:
      case 4:
      case 6:
        code = Code.SERVER;
        break;
      case 3:
      case 5:
      case 7:
      case 8:
        code = Code.CLIENT;
        break;
      case 9:
        code = Code.CLIENT_PERMISSION;
        break;
      default:
        break;
    }
    return code;
  }

  /**
   * Error code.
   */
  private Code mCode;

  /**
   * Error message.
   */
  private String mMessage;

  public VoiceKeyboardError(Code code, String message) {
    mCode = code;
    mMessage = message;
  }

  public Code getCode() {
    return mCode;
  }

  public void setCode(Code code) {
    this.mCode = code;
  }

  public String getMessage() {
    return mMessage;
  }

  public void setMessage(String message) {
    this.mMessage = message;
  }
}
