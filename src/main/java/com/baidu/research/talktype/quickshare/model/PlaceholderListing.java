package com.baidu.research.talktype.quickshare.model;

/**
 * Empty card shown while the first results of a module load.
 */
public class PlaceholderListing extends Listing {
  public PlaceholderListing() {
    // Has no link, so it cannot be shared.
    super(null);
  }
}
