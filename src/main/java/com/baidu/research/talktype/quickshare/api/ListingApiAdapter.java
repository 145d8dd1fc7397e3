package com.baidu.research.talktype.quickshare.api;

import android.content.Context;
import android.net.Uri;

import com.baidu.research.talktype.quickshare.HttpClientManager;
import com.baidu.research.talktype.quickshare.model.ArticleListing;
import com.baidu.research.talktype.quickshare.model.Category;
import com.baidu.research.talktype.quickshare.model.ImageListing;
import com.baidu.research.talktype.quickshare.model.Listing;
import com.baidu.research.talktype.quickshare.model.QuickShareModule;
import com.baidu.research.talktype.quickshare.model.RestaurantListing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches one module of the listing server and turns its listings into text to share.
 *
 * The format, shared with the stand-in server (stubs/server/listing/ListingServer.java):
 * GET {server}/{module}/search?term=T or ?category=C (neither: every listing), plus &lat=&lng=
 * (degrees) for restaurants. The answer is {"listings":[...]}, each listing an object with "url"
 * and "previewImageUrl", and by module: gif "width", "height" (pixels); news "title",
 * "description", "date"; restaurants "title", "address", "ratingImageUrl", "reviewCount",
 * "distance" (metres from lat/lng).
 */
public class ListingApiAdapter {

  /**
   * Both searches and sharing report here with exactly one of object or error non-null.
   */
  public interface ListingApiAdapterCallback {
    /** object is a List of Listing for searches and a StringBuilder for a shared listing. */
    void didReceiveResult(Object object, ListingApiError error);
  }

  private final String mSearchUrl;
  private final QuickShareModule.ListingStyle mStyle;

  public ListingApiAdapter(String serverUrl, String moduleId, QuickShareModule.ListingStyle style) {
    // For a module id "gif" this gives {server}/gif/search, to which search() adds the query.
    mSearchUrl = serverUrl + "/" + moduleId + "/search";
    mStyle = style;
  }

  public void searchListingWithTerm(String term, ListingApiAdapterCallback callback) {
    // Uri.encode escapes the term, so "thai food" is sent as "thai%20food".
    search("term=" + Uri.encode(term), callback);
  }

  public void searchListingWithCategory(Category category, ListingApiAdapterCallback callback) {
    // A null category sends an empty query, which asks the server for every listing.
    search(category == null ? "" : "category=" + Uri.encode(category.getId()), callback);
  }

  /**
   * Subclasses may extend the query before calling this; the query must not start with "?" or "&".
   */
  protected void search(String query, final ListingApiAdapterCallback callback) {
    HttpClientManager.getInstance().get(mSearchUrl + "?" + query,
        new HttpClientManager.ResponseCallback() {
          @Override
          public void onResponse(String body, IOException error) {
            if (error != null) {
              // A failed request leaves no body to parse; getMessage may be null, which
              // String.valueOf turns into the text "null".
              callback.didReceiveResult(null, new ListingApiError(
                  ListingApiError.ErrorType.Connection, String.valueOf(error.getMessage())));
              return;
            }
            List<Listing> listings;
            // One malformed listing fails the whole answer with a Response error rather than
            // dropping that listing.
            try {
              listings = parseListings(body);
            } catch (JSONException e) {
              callback.didReceiveResult(null, new ListingApiError(
                  ListingApiError.ErrorType.Response, String.valueOf(e.getMessage())));
              return;
            }
            // An empty "listings" array yields an empty list, not an error.
            callback.didReceiveResult(listings, null);
          }
        });
  }

  private List<Listing> parseListings(String body) throws JSONException {
    // The top level must be an object with a "listings" array; anything else throws JSONException.
    JSONArray array = new JSONObject(body).getJSONArray("listings");
    List<Listing> listings = new ArrayList<>(array.length());
    for (int i = 0; i < array.length(); i++) {
      JSONObject o = array.getJSONObject(i);
      String url = o.getString("url");
      String preview = o.getString("previewImageUrl");
      // The style, not the answer, decides which fields are required; every field named below must
      // be present or parsing throws.
      switch (mStyle) {
        case Image:
          listings.add(new ImageListing(url, preview, o.getInt("width"), o.getInt("height")));
          break;
        case Article:
          listings.add(new ArticleListing(url, preview, o.getString("title"),
              o.getString("description"), o.getString("date")));
          break;
        case Resaurant:
          listings.add(new RestaurantListing(url, preview, o.getString("ratingImageUrl"),
              o.getString("title"), o.getString("address"), o.getInt("reviewCount"),
              o.getDouble("distance")));
          break;
        // Placeholder, or any style without a case here, cannot be parsed, so a module with that
        // style must not get an adapter.
        default:
          throw new JSONException("no listings for style " + mStyle);
      }
    }
    return listings;
  }

  /**
   * Builds the text that goes into the field, without a request, so hiding the panel (which
   * cancels requests) cannot stop it: the GIF's address, or the title (and address) with the link.
   */
  public void spannableStringFromListing(Context context, Listing listing,
                                         ListingApiAdapterCallback callback) {
    StringBuilder sb = new StringBuilder();
    if (listing instanceof ArticleListing) {
      sb.append(((ArticleListing) listing).getTitle()).append(' ');
    } else if (listing instanceof RestaurantListing) {
      RestaurantListing restaurant = (RestaurantListing) listing;
      sb.append(restaurant.getTitle()).append(", ").append(restaurant.getAddress()).append(' ');
    }
    // The title is built before this check but dropped, so a listing without a link, such as a
    // placeholder, gives only the error.
    if (listing.getUrl() == null) {
      callback.didReceiveResult(null, new ListingApiError(ListingApiError.ErrorType.Response,
          "the listing has no link"));
      return;
    }
    sb.append(listing.getUrl());
    callback.didReceiveResult(sb, null);
  }
}
