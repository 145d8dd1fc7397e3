/*
 * Shows one page of a tour: a title, a description and an image inside a container that can be
 * raised with a shadow. Callers store the text, image resource and elevation flag through the
 * setters before the view is created. onCreateView inflates the page layout, binds the view fields
 * and copies the stored values into the views. The setters only change fields, so calling them
 * after the view exists does not change what is shown.
 */
package com.baidu.research.talktype.app;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.baidu.research.talktype.R;

import pl.droidsonroids.gif.GifImageView;

public class TourScreenPageFragment extends Fragment
{
    @Bind(R.id.tour_image_container)
    RelativeLayout mTourImageContainer;

    @Bind(R.id.tour_description_textview)
    TextView mTourDescriptionTextView;

    @Bind(R.id.tour_title_textview)
    TextView mTourTextView;

    @Bind(R.id.tour_imageview)
    GifImageView mTourImageView;

    private String mTitleText;
    private String mDescriptionText;
    private int mImageResource;
    private boolean mShouldElevate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.tour_fragment_screen_slide_page, container, false);
        // Must run before the setText calls, because the bound view fields are not set until it
        // does.
        ButterKnife.bind(this, rootView);
        mTourTextView.setText(mTitleText);
        mTourDescriptionTextView.setText(mDescriptionText);
        mTourImageView.setImageResource(mImageResource);
        // Uses getActivity for display metrics, so the fragment must be attached to an activity at
        // this point.
        toggleImageElevation(mShouldElevate);
        return rootView;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState)
    {
        super.onInflate(context, attrs, savedInstanceState);
    }

    /**
     * Does nothing below Lollipop, where View.setElevation is not available. When shouldElevate is
     * true, 8 dp is turned into pixels using the display density, e.g. 16 px at density 2.0.
     */
    protected void toggleImageElevation(boolean shouldElevate)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (shouldElevate)
            {
                final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                        getActivity().getResources().getDisplayMetrics());
                mTourImageContainer.setElevation(px);
            }
            else
            {
                mTourImageContainer.setElevation(0);
            }
        }
    }

    public String getTitleText()
    {
        return this.mTitleText;
    }

    public void setTitleText(String titleText)
    {
        this.mTitleText = titleText;
    }

    public String getDescriptionText()
    {
        return this.mDescriptionText;
    }

    public void setDescriptionText(String description)
    {
        this.mDescriptionText = description;
    }

    public int getImageResource()
    {
        return this.mImageResource;
    }

    public void setImageResource(int imageResource)
    {
        this.mImageResource = imageResource;
    }

    public boolean isShouldElevate()
    {
        return this.mShouldElevate;
    }

    /**
     * Read only in onCreateView, so it must be set before the view is created to have any effect.
     */
    public void setShouldElevate(boolean shouldElevate)
    {
        this.mShouldElevate = shouldElevate;
    }
}
