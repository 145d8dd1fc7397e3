/*
 * Binds an ArticleListing to a list cell. The constructor looks up the image, title, description
 * and date views once, and updateCell fills them from the current listing or blanks them when none
 * is set. createView inflates the cell layout that these lookups expect.
 */
package com.baidu.research.talktype.quickshare.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.research.talktype.R;
import com.baidu.research.talktype.quickshare.model.ArticleListing;

public class ArticleListingViewHolder extends ListingViewHolder {
  private ImageView mImageView;
  private TextView mTitleView;
  private TextView mDescriptionView;
  private TextView mDateView;

  public ArticleListingViewHolder(View view) {
    super(view);
    mImageView = (ImageView)mView.findViewById(R.id.image_view);
    mTitleView = (TextView)mView.findViewById(R.id.title_view);
    mDescriptionView = (TextView)mView.findViewById(R.id.description_view);
    mDateView = (TextView)mView.findViewById(R.id.date_view);
  }

  @Override
  public void updateCell() {
    // With no listing set, the cell is blanked so a reused holder shows nothing from an earlier
    // item.
    if (mListing != null) {
      loadImage(mImageView, articleListing().getPreviewImageUrl());
      mTitleView.setText(articleListing().getTitle());
      mDescriptionView.setText(articleListing().getDescription());
      mDateView.setText(articleListing().getDate());
    } else {
      clearCell();
    }
  }

  protected void clearCell() {
    mImageView.setImageResource(0);
    mTitleView.setText("");
    mDescriptionView.setText("");
    mDateView.setText("");
  }

  public static View createView(ViewGroup parent) {
    return LayoutInflater.from(parent.getContext()).inflate(R.layout.article_listing_cell_layout,
        parent, false);
  }

  /**
   * Casts the shared listing field, so a listing of any other type throws ClassCastException here.
   */
  protected ArticleListing articleListing() {
    return (ArticleListing) mListing;
  }
}
