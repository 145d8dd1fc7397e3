package com.baidu.research.talktype.quickshare.model;

import com.baidu.research.talktype.quickshare.api.ListingApiAdapter;

import java.util.List;

/**
 * A QuickShare source shown as an icon in the bar: how its cards look, where it searches, and its
 * category titles.
 */
public class QuickShareModule {

  /**
   * The Resaurant name is matched by the parser and the restaurant adapter, so renaming it means
   * changing both.
   */
  public enum ListingStyle {
    Placeholder, Image, Article, Resaurant
  }

  private final String mId;
  private final ListingStyle mStyle;
  /**
   * Null for modules that do not search the server.
   */
  private final ListingApiAdapter mApiAdapter;
  private final int mIcon;
  private final int mAttributionLogo;
  private final int mSearchHint;
  /**
   * Held as given; the list is not copied.
   */
  private final List<Category> mCategories;

  public QuickShareModule(String id, ListingStyle style, ListingApiAdapter apiAdapter, int icon,
                          int attributionLogo, int searchHint, List<Category> categories) {
    mId = id;
    mStyle = style;
    mApiAdapter = apiAdapter;
    mIcon = icon;
    mAttributionLogo = attributionLogo;
    mSearchHint = searchHint;
    mCategories = categories;
  }

  public String getId() {
    return mId;
  }

  public ListingStyle getStyle() {
    return mStyle;
  }

  public ListingApiAdapter getApiAdapter() {
    return mApiAdapter;
  }

  /** Placeholder cards are shown while a module that searches the server loads. */
  public boolean isNeedLoadingPlaceholder() {
    // Tied to the adapter, not the style, so a module without an adapter never shows placeholders.
    return mApiAdapter != null;
  }

  public List<Category> getCategories() {
    return mCategories;
  }

  public int getIcon() {
    return mIcon;
  }

  public int getAttributionLogo() {
    return mAttributionLogo;
  }

  public int getSearchHint() {
    return mSearchHint;
  }
}
