/*
 * Holds one restaurant result from the server: the shared link kept by Listing, plus the preview
 * and rating image addresses, name, address, review count and distance, all fixed at construction.
 */
package com.baidu.research.talktype.quickshare.model;

/**
 * A restaurant near the device; the distance is in metres.
 */
public class RestaurantListing extends Listing {
  private final String mPreviewImageUrl;
  private final String mRatingImageUrl;
  private final String mTitle;
  private final String mAddress;
  private final int mReviewCount;
  /**
   * Boxed, so getDistance can return null if a caller passes none; the JSON parser in
   * ListingApiAdapter passes the server's number, in metres from the searched position.
   */
  private final Double mDistance;

  public RestaurantListing(String url, String previewImageUrl, String ratingImageUrl, String title,
                           String address, int reviewCount, Double distance) {
    super(url);
    mPreviewImageUrl = previewImageUrl;
    mRatingImageUrl = ratingImageUrl;
    mTitle = title;
    mAddress = address;
    mReviewCount = reviewCount;
    mDistance = distance;
  }

  public String getPreviewImageUrl() {
    return mPreviewImageUrl;
  }

  public String getRatingImageUrl() {
    return mRatingImageUrl;
  }

  public String getTitle() {
    return mTitle;
  }

  public String getAddress() {
    return mAddress;
  }

  public int getReviewCount() {
    return mReviewCount;
  }

  public Double getDistance() {
    return mDistance;
  }
}
