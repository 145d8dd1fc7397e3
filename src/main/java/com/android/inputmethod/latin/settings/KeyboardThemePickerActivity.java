/*
 * Activity that lists the available keyboard themes in a vertical RecyclerView backed by
 * ThemesAdapter. The user's choice lives only in the adapter while the screen is open and is
 * written to default shared preferences in onPause, so leaving or backgrounding the screen is what
 * commits it.
 */
package com.android.inputmethod.latin.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.android.inputmethod.keyboard.KeyboardTheme;
import com.baidu.research.talktype.R;

import java.util.Arrays;

public class KeyboardThemePickerActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private ThemesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keyboard_theme_layout);

        mRecyclerView = (RecyclerView) findViewById(R.id.themes_list);

        KeyboardTheme[] themesArray = KeyboardTheme.getAvailableThemeArray(this);
        // Arrays.asList gives a fixed-size list backed by the array, which is enough because the
        // adapter only reads it.
        mAdapter = new ThemesAdapter(this, Arrays.asList(themesArray));
        mRecyclerView.setAdapter(mAdapter);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.settings_screen_theme));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Persisting on every pause, not only on exit, keeps the saved theme current even if the
        // activity is later destroyed without further callbacks.
        mAdapter.saveSelectedKeyboardThemeId();
    }
}
