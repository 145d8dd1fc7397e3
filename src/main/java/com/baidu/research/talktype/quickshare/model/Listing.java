package com.baidu.research.talktype.quickshare.model;

/**
 * One search result of a QuickShare module; the web address it shares is common to all kinds.
 */
public abstract class Listing {
  /**
   * May be null, as for a placeholder; sharing such a listing reports an error.
   */
  private final String mUrl;

  protected Listing(String url) {
    mUrl = url;
  }

  public String getUrl() {
    return mUrl;
  }
}
