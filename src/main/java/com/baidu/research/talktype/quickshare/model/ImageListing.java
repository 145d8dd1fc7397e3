package com.baidu.research.talktype.quickshare.model;

import java.nio.ByteBuffer;

/**
 * An animated image (GIF module); width and height give the card's aspect ratio, 0 if unknown.
 */
public class ImageListing extends Listing {
  private final String mPreviewImageUrl;
  private final int mWidth;
  private final int mHeight;
  /**
   * Null until setGifData is called; unlike the other fields it can change after construction.
   */
  private ByteBuffer mGifData;

  public ImageListing(String url, String previewImageUrl, int width, int height) {
    super(url);
    mPreviewImageUrl = previewImageUrl;
    mWidth = width;
    mHeight = height;
  }

  public String getPreviewImageUrl() {
    return mPreviewImageUrl;
  }

  public int getWidth() {
    return mWidth;
  }

  public int getHeight() {
    return mHeight;
  }

  /** The GIF bytes the card shows, copied in when the card is tapped. */
  public ByteBuffer getGifData() {
    return mGifData;
  }

  /**
   * Replaces any earlier bytes.
   */
  public void setGifData(ByteBuffer gifData) {
    mGifData = gifData;
  }
}
