package com.baidu.research.talktype.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.research.talktype.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    @Test
    public void testInputActivityShowsItsField() {
        TestInputActivity activity = Robolectric.setupActivity(TestInputActivity.class);
        EditText field = activity.findViewById(R.id.test_input_edittext);
        assertTrue(field.isShown());
    }

    @Test
    public void tourShowsItsPagesWithoutSwipeAndEndsInTryItOut() {
        TourFragmentActivity activity = Robolectric.setupActivity(TourFragmentActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.tour_pager);
        // Swipe typing is unavailable here (no TensorFlow library), so its page is dropped.
        assertEquals(5, pager.getAdapter().getCount());
        TextView title = pager.getChildAt(0).findViewById(R.id.tour_title_textview);
        assertEquals(activity.getString(R.string.tour_title_1), title.getText().toString());
        TextView description = pager.getChildAt(0).findViewById(R.id.tour_description_textview);
        assertEquals(activity.getString(R.string.tour_description_1), description.getText().toString());

        View next = activity.findViewById(R.id.tour_next_button_container);
        for (int page = 1; page < 5; page++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tour_next_button_textview).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.skip_button).getVisibility());
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TryItOutActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void skippingTheTourOpensTryItOut() {
        TourFragmentActivity activity = Robolectric.setupActivity(TourFragmentActivity.class);
        activity.findViewById(R.id.skip_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TryItOutActivity.class.getName(), started.getComponent().getClassName());
    }
}
