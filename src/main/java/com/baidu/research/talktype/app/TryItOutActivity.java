package com.baidu.research.talktype.app;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.research.talktype.R;

/**
 * The page after the tour: a field where the user tries the keyboard out.
 */
public class TryItOutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page is only this layout; the activity does no other setup.
        setContentView(R.layout.try_it_out_activity);
    }
}
