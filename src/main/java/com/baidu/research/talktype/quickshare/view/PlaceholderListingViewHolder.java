/*
 * Holder for placeholder cells: it only inflates the placeholder layout, and updateCell does
 * nothing because the cell shows no listing data.
 */
package com.baidu.research.talktype.quickshare.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.research.talktype.R;

public class PlaceholderListingViewHolder extends ListingViewHolder {
  public PlaceholderListingViewHolder(View view) {
    super(view);
  }

  @Override
  public void updateCell() {

  }

  public static View createView(ViewGroup parent) {
    return LayoutInflater.from(parent.getContext()).inflate(R.layout.placeholder_listing_cell_layout,
        parent, false);
  }
}
