package com.baidu.research.talktype.quickshare.model;

/**
 * A category title of a module; the id is what the server is asked for.
 */
public class Category {
  /**
   * The id is URL-encoded when sent; the name is only shown.
   */
  private final String mId;
  private final String mName;

  public Category(String id, String name) {
    mId = id;
    mName = name;
  }

  public String getId() {
    return mId;
  }

  public String getName() {
    return mName;
  }
}
