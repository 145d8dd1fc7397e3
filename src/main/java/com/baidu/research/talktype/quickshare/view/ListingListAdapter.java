/*
 * Feeds a list of Listing objects to a RecyclerView and creates every holder from the one
 * ListingStyle set on the adapter, whatever the item's view type. Binding hands the listing to the
 * holder and installs a click listener. For image cells that listener first stores GIF data in the
 * listing, then reports the holder's current listing through the callback.
 * createPlaceholderListAdapter builds an adapter holding three placeholder listings.
 */
package com.baidu.research.talktype.quickshare.view;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.research.talktype.quickshare.model.Listing;
import com.baidu.research.talktype.quickshare.model.PlaceholderListing;
import com.baidu.research.talktype.quickshare.model.QuickShareModule;

import java.util.ArrayList;
import java.util.List;

public class ListingListAdapter extends RecyclerView.Adapter {

  private static final String TAG = ListingListAdapter.class.getSimpleName();

  public interface ListingListAdapterCallback {
    void didClickListing(Listing listing);
  }

  private List<Listing> mListings;
  private ListingListAdapterCallback mCallback;
  private QuickShareModule.ListingStyle mStyle;

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ListingViewHolder viewHolder = null;
    // The style must be set before the first holder is created. An unrecognised style is only
    // logged, and no holder is returned.
    switch (mStyle) {
      case Placeholder:
        viewHolder =
            new PlaceholderListingViewHolder(PlaceholderListingViewHolder.createView(parent));
        break;
      case Image:
        viewHolder = new ImageListingViewHolder(ImageListingViewHolder.createView(parent));
        break;
      case Article:
        viewHolder = new ArticleListingViewHolder(ArticleListingViewHolder.createView(parent));
        break;
      case Resaurant:
        viewHolder = new RestaurantListingViewHolder(RestaurantListingViewHolder.createView(parent));
        break;
      default:
        Log.e(TAG, "Error: Invalid ListingStyle " + mStyle);
    }
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    final ListingViewHolder listingViewHolder = (ListingViewHolder)holder;
    listingViewHolder.setListing(mListings.get(position));
    // A new listener replaces the previous one on every bind. It reads getListing() at click time,
    // so a recycled view reports the listing it currently shows.
    listingViewHolder.getView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The GIF bytes are stored before the callback runs, so the receiver can read them from
        // the listing it is given.
        if (listingViewHolder instanceof ImageListingViewHolder) {
          ((ImageListingViewHolder) listingViewHolder).putBitmapInListing();
        }
        if (mCallback != null) {
          mCallback.didClickListing(listingViewHolder.getListing());
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    return mListings == null ? 0 : mListings.size();
  }

  /**
   * The style is not set here, so callers must call setStyle before the list creates holders.
   */
  public static ListingListAdapter createPlaceholderListAdapter() {
    ListingListAdapter adapter = new ListingListAdapter();
    final int numPlaceholderListings = 3;
    List<Listing> listings = new ArrayList<Listing>(numPlaceholderListings);
    for (int i = 0; i < numPlaceholderListings; i++) {
      listings.add(new PlaceholderListing());
    }
    adapter.setListings(listings);
    return adapter;
  }

  public List<Listing> getListings() {
    return mListings;
  }

  /**
   * Stores the list reference as given and does not notify the adapter of the change.
   */
  public void setListings(List<Listing> mListings) {
    this.mListings = mListings;
  }

  public ListingListAdapterCallback getCallback() {
    return mCallback;
  }

  public void setCallback(ListingListAdapterCallback mCallback) {
    this.mCallback = mCallback;
  }

  public QuickShareModule.ListingStyle getStyle() {
    return mStyle;
  }

  public void setStyle(QuickShareModule.ListingStyle mStyle) {
    this.mStyle = mStyle;
  }
}
