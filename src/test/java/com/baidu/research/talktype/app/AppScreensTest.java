package com.baidu.research.talktype.app;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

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
}
