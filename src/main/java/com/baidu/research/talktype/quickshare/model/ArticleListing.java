/*
 * Holds one news result from the server: the shared link kept by Listing, plus the preview image
 * address, title, description and date, all stored as given and fixed at construction.
 */
package com.baidu.research.talktype.quickshare.model;

/**
 * A news article.
 */
public class ArticleListing extends Listing {
  private final String mPreviewImageUrl;
  private final String mTitle;
  private final String mDescription;
  /**
   * Kept as the server's string, not parsed into a date.
   */
  private final String mDate;

  public ArticleListing(String url, String previewImageUrl, String title, String description,
                        String date) {
    super(url);
    mPreviewImageUrl = previewImageUrl;
    mTitle = title;
    mDescription = description;
    mDate = date;
  }

  public String getPreviewImageUrl() {
    return mPreviewImageUrl;
  }

  public String getTitle() {
    return mTitle;
  }

  public String getDescription() {
    return mDescription;
  }

  public String getDate() {
    return mDate;
  }
}
