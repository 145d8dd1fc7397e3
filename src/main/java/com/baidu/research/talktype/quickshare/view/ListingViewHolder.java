package com.baidu.research.talktype.quickshare.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.baidu.research.talktype.quickshare.model.Listing;
import com.koushikdutta.ion.Ion;

/**
 * Cell of the listing list: holds its listing and redraws itself when a new one is set.
 */
public abstract class ListingViewHolder extends RecyclerView.ViewHolder {
  protected View mView;
  /**
   * Null until setListing is first called.
   */
  protected Listing mListing;

  public ListingViewHolder(View view) {
    super(view);
    mView = view;
  }

  public View getView() {
    return mView;
  }

  public Listing getListing() {
    return mListing;
  }

  /**
   * Subclasses read mListing in updateCell, so the field is set before the redraw.
   */
  public void setListing(Listing listing) {
    mListing = listing;
    updateCell();
  }

  /**
   * Called on every setListing, so it must redraw fully from mListing.
   */
  public abstract void updateCell();

  /** Ion loads (and animates GIFs), so the GIF bytes can be read back from the view on a tap. */
  protected void loadImage(ImageView imageView, String url) {
    // Starting a new load on a recycled view replaces the image the view showed.
    Ion.with(imageView).load(url);
  }
}
