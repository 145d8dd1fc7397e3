/*
 * Inflates a layout for trying out text input and binds its views, with no further behaviour of
 * its own.
 */
package com.baidu.research.talktype.app;

import android.app.Activity;
import android.os.Bundle;

import butterknife.ButterKnife;

import com.baidu.research.talktype.R;

/**
 * This class is for testing input.
 */
public class TestInputActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_talktype_input);
        ButterKnife.bind(this);

    }

}
