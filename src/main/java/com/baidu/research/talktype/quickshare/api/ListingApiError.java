package com.baidu.research.talktype.quickshare.api;

/**
 * Why a QuickShare search failed; the error panel picks its text and action from the type.
 */
public class ListingApiError extends Exception {

  public enum ErrorType {
    /** The listing server could not be reached or answered with an error status. */
    Connection,
    /** The server's answer could not be read. */
    Response,
    /** Location services are switched off. */
    LocationAccess,
    /** The app may not read the location. */
    LocationPermission,
    /** Kept for the error panel; Google Play services are not used for the location. */
    LocationGooglePlayService,
    /** Location is on and allowed but no position is known. */
    LocationOther
  }

  private final ErrorType mErrorType;

  public ListingApiError(ErrorType errorType, String message) {
    // The message carries the type as a prefix, for example "Connection: timeout".
    super(errorType + ": " + message);
    mErrorType = errorType;
  }

  public ErrorType getErrorType() {
    return mErrorType;
  }
}
