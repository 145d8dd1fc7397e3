/*
 * Shows one restaurant listing in a list cell. The constructor looks up the cell's image, title,
 * address, rating image, review count and distance views once. updateCell fills them from the
 * bound listing, which restaurantListing() casts to RestaurantListing. createView inflates the
 * cell layout that the constructor expects to find those views in.
 */
package com.baidu.research.talktype.quickshare.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.research.talktype.R;
import com.baidu.research.talktype.quickshare.model.RestaurantListing;

public class RestaurantListingViewHolder extends ListingViewHolder {

    private ImageView mImageView;
    private TextView mTitleView;
    private TextView mDescriptionView;
    private ImageView mRatingView;
    private TextView mDistanceView;
    private TextView mRatingCountView;

    public RestaurantListingViewHolder(View view) {
        super(view);

        mImageView = (ImageView) mView.findViewById(R.id.image_view);
        mTitleView = (TextView) mView.findViewById(R.id.title_view);
        mDescriptionView = (TextView) mView.findViewById(R.id.description_view);
        mRatingView = (ImageView) mView.findViewById(R.id.rating_view);
        mDistanceView = (TextView)mView.findViewById(R.id.distance_view);
        mRatingCountView = (TextView)mView.findViewById(R.id.ratingcount_view);
    }

    @Override
    public void updateCell() {
        // Views are reused, so the previous listing's image, rating, title and address are cleared
        // first and a null field leaves its view empty.
        if (mListing != null) {
            clearCell();
            // clearCell does not reset the rating image, so it is cleared here.
            mRatingView.setImageResource(0);
            if (restaurantListing().getPreviewImageUrl() != null) {
                loadImage(mImageView, restaurantListing().getPreviewImageUrl());
            }
            if (restaurantListing().getRatingImageUrl() != null) {
                loadImage(mRatingView, restaurantListing().getRatingImageUrl());
            }
            if (restaurantListing().getTitle() != null) {
                mTitleView.setText(restaurantListing().getTitle());
            }
            if (restaurantListing().getAddress() != null) {
                mDescriptionView.setText(restaurantListing().getAddress());
            }

            // The review count is shown in parentheses, so 42 appears as "(42)".
            mRatingCountView.setText("(" + restaurantListing().getReviewCount() + ")");
            mDistanceView.setText(formatDistance(restaurantListing().getDistance()));
        } else {
           clearCell();
        }
    }

    /**
     * Converts meters to miles rounded to one decimal place: 2000 m / 1609.344 = 1.2427, times 10
     * rounds to 12, and dividing by 10 gives "1.2 mi".
     */
    private String formatDistance(Double distInMeters) {
        final float METERS_IN_MILE = 1609.344f;

        float d = Math.round(distInMeters / METERS_IN_MILE * 10) / 10f;
        return d + " mi";
    }

    protected void clearCell() {
        mImageView.setImageResource(0);
        mTitleView.setText("");
        mDescriptionView.setText("");
    }

    public static View createView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.restaurant_listing_cell_layout, parent, false);
    }

    /**
     * Throws ClassCastException if mListing holds a different Listing type.
     */
    protected RestaurantListing restaurantListing() {
        return (RestaurantListing)mListing;
    }
}
