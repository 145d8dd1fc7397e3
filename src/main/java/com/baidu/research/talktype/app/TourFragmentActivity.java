/*
 * Runs a swipeable feature tour whose pages are chosen at start-up and shown through a view pager.
 * onCreate fills mPageIds with page numbers 1 to 6. It drops the swipe page on tablets or when the
 * TensorFlow library is not loaded, and drops the themes page below Lollipop. The adapter, the
 * page indicator and the navigation checks all read that list's size afterwards. Each page gets
 * its title and description from string resources named after its page number, plus a fixed image
 * and an elevation flag. Next advances one page; on the last page, next or skip opens the
 * try-it-out activity.
 */
package com.baidu.research.talktype.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.inputmethod.latin.common.Constants;
import com.android.inputmethod.latin.settings.Settings;
import com.baidu.research.talktype.R;
import com.baidu.research.talktype.util.TensorFlowHelper;
import com.baidu.research.talktype.view.PagerIndicatorView;

import java.util.ArrayList;
import java.util.List;

/**
 * A screenslide tour activity for understanding the features of TalkType
 */
public class TourFragmentActivity extends FragmentActivity {
    // NOTE: TABLET: Swipe view ID (should match strings defined in strings.xml, ID: tour_title_#)
    private static final int SWIPE_PAGE_ID = 3;
    // Themes view ID (should match strings defined in strings.xml, ID: tour_title_#)
    private static final int THEME_PAGE_ID = 6;

    /**
     * Highest page number; page numbers run from 1 to this value and also form the tour_title_ and
     * tour_description_ resource names.
     */
    private static final int NUM_PAGES = 6;

    private boolean mIsTablet;
    private boolean mIsAboveLollipop;

    @Bind(R.id.tour_pager)
    ViewPager mPager;

    @Bind(R.id.pagination_control)
    PagerIndicatorView mPaginationControl;

    @Bind(R.id.skip_button)
    TextView mSkipButton;

    @Bind(R.id.tour_next_button_imageview)
    ImageView mTourNextButtonImageView;

    @Bind(R.id.tour_next_button_textview)
    TextView mTourNextButtonTextView;

    /**
     * Maps pager position to page number. On a tablet running Lollipop or later with TensorFlow
     * loaded it holds 1, 2, 4, 5, 6, so position 2 shows page 4.
     */
    private List<Integer> mPageIds = new ArrayList<>();

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private FragmentStatePagerAdapter mPagerAdapter = new FragmentStatePagerAdapter
            (getSupportFragmentManager()) {
        // The count is read from mPageIds on each call, so the list must be filled before
        // setAdapter for the pager to see the right number of pages.
        @Override
        public int getCount() {
            return getNumberPages();
        }

        @Override
        public Fragment getItem(int position) {
            // Getting the fragment info
            int pageId = mPageIds.get(position);

            // A fresh fragment is built for each request and configured from the page number, not
            // the position.
            TourScreenPageFragment pageFragment = new TourScreenPageFragment();
            pageFragment.setTitleText(getTitleForTourScreen(pageId));
            pageFragment.setDescriptionText(getDescriptionForTourScreen(pageId));
            pageFragment.setImageResource(getImageResourceForTourScreen(pageId));
            pageFragment.setShouldElevate(shouldShowElevationForTourScreen(pageId));

            return pageFragment;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tour_activity_screen_slide);
        ButterKnife.bind(this);

        mIsTablet = Constants.isTablet(Settings.readScreenMetrics(getResources()));
        mIsAboveLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        // This loop is the only place the list is filled, so the page set stays fixed for this
        // activity instance.
        for(int i = 1; i <= NUM_PAGES; i++) {
            // NOTE: TABLET: Remove swipe page for tablet form-factor
            if (mIsTablet && i == SWIPE_PAGE_ID) {
                continue;
            }

            // Remove swipe page when the TensorFlow library isn't loaded
            if (!TensorFlowHelper.sTensorFlowLibLoaded && i == SWIPE_PAGE_ID) {
                continue;
            }

            // Remove the "Themes" page below Lollipop
            if (!mIsAboveLollipop && i == THEME_PAGE_ID) {
                continue;
            }

            mPageIds.add(i);

        }

        // The indicator's size uses the filtered count, so it matches the pages actually shown.
        mPaginationControl.setSize(getNumberPages());
        mPaginationControl.setPosition(0);

        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position) {
                // Keeps the buttons and indicator in step when the user swipes as well as when
                // next is tapped.
                updateNavigation();
            }
        });

        // Sets the controls for the first page, since no page-selected event arrives for the
        // initial page.
        updateNavigation();
    }

    @OnClick(R.id.tour_next_button_container)
    public void nextButtonClicked() {
        // On the last position, for example item 4 of 5 pages, 4 + 1 >= 5, so the tour ends
        // instead of advancing.
        if(mPager.getCurrentItem() + 1 >= mPagerAdapter.getCount()) {
            gotoTryItOutPage();
        }
        else {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        }
    }

    /**
     * The tour activity is not finished here, so going back from the try-it-out screen returns to
     * the tour.
     */
    protected void gotoTryItOutPage() {
        Intent i = new Intent(this, TryItOutActivity.class);
        startActivity(i);
    }

    @OnClick(R.id.skip_button)
    public void skipTour() {
        gotoTryItOutPage();
    }

    protected void updateNavigation() {
        // On the last page the arrow is swapped for the text label, and skip is hidden with
        // INVISIBLE rather than GONE so it keeps its space in the layout.
        if(mPager.getCurrentItem() + 1 >= mPagerAdapter.getCount()) {
            mTourNextButtonImageView.setVisibility(View.GONE);
            mTourNextButtonTextView.setVisibility(View.VISIBLE);
            mSkipButton.setVisibility(View.INVISIBLE);
        }
        else {
            mTourNextButtonImageView.setVisibility(View.VISIBLE);
            mTourNextButtonTextView.setVisibility(View.GONE);
            mSkipButton.setVisibility(View.VISIBLE);

        }

        mPaginationControl.setPosition(mPager.getCurrentItem());
        mPaginationControl.invalidate();
    }

    protected String getTitleForTourScreen(int id) {
        String title = "";

        // The string is looked up by name, so page 4 reads tour_title_4. getIdentifier returns 0
        // when no such string exists, and the title then stays empty.
        int resIdentifier = getResources().getIdentifier("tour_title_" + Integer.toString(id), "string", getPackageName());
        if(resIdentifier != 0) {
            title = getResources().getString(resIdentifier);
        }

        return title;
    }

    protected String getDescriptionForTourScreen(int id) {
        String description = "";

        // Uses the same naming scheme as titles with the tour_description_ prefix, and the same
        // empty fallback.
        int resIdentifier = getResources().getIdentifier("tour_description_" + Integer.toString
                (id), "string", getPackageName());
        if(resIdentifier != 0) {
            description = getResources().getString(resIdentifier);
        }

        return description;
    }

    protected int getImageResourceForTourScreen(int id) {
        int resId = 0;

        // Page numbers outside 1 to 6 leave the id at 0.
        switch(id) {
            case 1:
                resId = R.drawable.onboarding1;
                break;
            case 2:
                resId = R.drawable.onboarding2;
                break;
            case 3:
                resId = R.drawable.onboarding3;
                break;
            case 4:
                resId = R.drawable.onboarding4;
                break;
            case 5:
                resId = R.drawable.onboarding5;
                break;
            case 6:
                resId = R.drawable.onboarding6;
                break;
        }

        return resId;
    }

    protected boolean shouldShowElevationForTourScreen(int id) {
        // Returns true for pages 1 to 3 and false for 4, 5 and 6.
        return !((id == 4) || (id == 5) || (id == 6));
    }

    protected int getNumberPages() {
        return mPageIds.size();
    }

}
