/*
 * Shows an ImageListing as a single image cell, giving it a fixed height and a width that follows
 * the image's aspect ratio. The background colour is picked from the adapter position. updateCell
 * resizes the cell, starts the image load and sets the colour. putBitmapInListing is called on
 * click to store the loaded GIF's bytes in the listing.
 */
package com.baidu.research.talktype.quickshare.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.research.talktype.R;
import com.baidu.research.talktype.quickshare.model.ImageListing;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.BitmapInfo;

import java.nio.ByteBuffer;

public class ImageListingViewHolder extends ListingViewHolder {
  private ImageView mImageView;

  public ImageListingViewHolder(View view) {
    super(view);

    mImageView = (ImageView) mView.findViewById(R.id.image_view);
  }

  @Override
  public void updateCell() {
    if (imageListing() != null) {
      // A zero width or height gives no usable ratio, so the cell then keeps its layout size.
      // Example: a 400x200 image with a 100 px cell height gives a 200 px wide cell.
      if (imageListing().getWidth() != 0 && imageListing().getHeight() != 0) {
        int cellHeight = getView().getResources().getDimensionPixelSize(R.dimen.qs_cell_height);
        int cellWidth = (int) (cellHeight
            * ((float) imageListing().getWidth() / imageListing().getHeight()));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellWidth, cellHeight);
        getView().setLayoutParams(params);
      }
      loadImage(mImageView, imageListing().getPreviewImageUrl());
      setThemeRotateBg(mImageView);
    } else {
      clearCell();
    }
  }

  protected void clearCell() {
    mImageView.setImageResource(0);
  }

  public static View createView(ViewGroup parent) {
    return LayoutInflater.from(parent.getContext()).inflate(R.layout.image_listing_cell_layout,
        parent, false);
  }

  protected void putBitmapInListing() {
    BitmapInfo info = Ion.with(mImageView).getBitmapInfo();
    // When the loaded bitmap has no GIF decoder, the listing is left unchanged.
    if (info != null && info.gifDecoder != null) {
      ByteBuffer buffer = info.gifDecoder.getByteBuffer();
      imageListing().setGifData(buffer);
    }
  }

  protected ImageListing imageListing() {
    return (ImageListing) mListing;
  }

  protected void setThemeRotateBg(ImageView imageView) {
    int colorResId = 0;
    // Cycles four colours by position: positions 0, 4 and 8 are purple, 1, 5 and 9 are blue, and
    // so on. A position of -1 leaves the resource id at 0, which clears the background.
    int pos = getAdapterPosition() % 4;
    switch (pos) {
      case 0:
        colorResId = R.color.theme_purple_primary;
        break;
      case 1:
        colorResId = R.color.theme_blue_primary;
        break;
      case 2:
        colorResId = R.color.theme_brown_primary;
        break;
      case 3:
        colorResId = R.color.theme_gray_primary;
        break;
    }
    imageView.setBackgroundResource(colorResId);
  }
}
