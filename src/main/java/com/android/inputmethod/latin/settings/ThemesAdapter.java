/*
 * RecyclerView adapter that renders one row per KeyboardTheme, with two preview images and a
 * tinted radio button, and tracks one selected theme. The selection starts as the theme
 * KeyboardTheme.getKeyboardTheme reports for the context. Tapping a row replaces it and rebinds
 * every row, so rows whose id matches the selection show the highlight background and a checked
 * radio while all others are cleared. Nothing is persisted until the host calls
 * saveSelectedKeyboardThemeId.
 */
package com.android.inputmethod.latin.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.inputmethod.keyboard.KeyboardTheme;
import com.baidu.research.talktype.R;

import java.util.List;

public class ThemesAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference; row positions index straight into it.
     */
    private List<KeyboardTheme> mThemesList;
    /**
     * Compared with each row by theme id; it is never null after construction if getKeyboardTheme
     * returns a theme.
     */
    private KeyboardTheme mSelectedTheme;
    private Context mContext;

    public class ThemeViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup imageContainer;
        public ImageView imageView1;
        public ImageView imageView2;
        public AppCompatRadioButton radioButton;
        public TextView title;
        /**
         * Set on every bind, so the click listener selects whichever theme this recycled holder
         * currently shows, not the one it was created for.
         */
        public KeyboardTheme mTheme;

        public ThemeViewHolder(View view) {
            super(view);
            imageContainer = (ViewGroup) view.findViewById(R.id.theme_image_container);
            imageView1 = (ImageView) view.findViewById(R.id.theme_image_1);
            imageView2 = (ImageView) view.findViewById(R.id.theme_image_2);
            radioButton = (AppCompatRadioButton) view.findViewById(R.id.radio_button);

            // A negative attribute means "state absent". ColorStateList uses the first matching
            // entry, so unchecked buttons are dark gray and checked ones take the primary color.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}, // checked
            };

            int[] colors = new int[]{
                    Color.DKGRAY,
                    view.getResources().getColor(R.color.colorPrimary)
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            radioButton.setSupportButtonTintList(colorStateList);
            radioButton.invalidate();

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads mTheme at click time; a tap before the first bind would pass null.
                    updateSelectedTheme(mTheme);
                }
            });
        }
    }


    public ThemesAdapter(Context context, List<KeyboardTheme> themesList) {
        mContext = context;
        mThemesList = themesList;
        // Preselects the currently stored theme so the matching row is checked when the list first
        // appears.
        mSelectedTheme = KeyboardTheme.getKeyboardTheme(mContext);
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.keyboard_theme_row_layout, parent, false);

        return new ThemeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        KeyboardTheme theme = mThemesList.get(position);
        ThemeViewHolder themeViewHolder = (ThemeViewHolder) holder;
        themeViewHolder.mTheme = theme;

        // Picks the preview pair by id; an id with no case sets no images, so a recycled holder
        // would keep the previous row's pictures.
        switch (theme.mThemeId) {
            case KeyboardTheme.THEME_ID_LIGHT:
                themeViewHolder.imageView1.setImageResource(R.drawable.theme_light_on);
                themeViewHolder.imageView2.setImageResource(R.drawable.theme_light_abc);
                break;
            case KeyboardTheme.THEME_ID_DARK:
                themeViewHolder.imageView1.setImageResource(R.drawable.theme_dark_on);
                themeViewHolder.imageView2.setImageResource(R.drawable.theme_dark_abc);
                break;
            case KeyboardTheme.THEME_ID_PURPLE:
                themeViewHolder.imageView1.setImageResource(R.drawable.theme_purple_on);
                themeViewHolder.imageView2.setImageResource(R.drawable.theme_purple_abc);
                break;
            case KeyboardTheme.THEME_ID_BLUE:
                themeViewHolder.imageView1.setImageResource(R.drawable.theme_blue_on);
                themeViewHolder.imageView2.setImageResource(R.drawable.theme_blue_abc);
                break;
            case KeyboardTheme.THEME_ID_BROWN:
                themeViewHolder.imageView1.setImageResource(R.drawable.theme_brown_on);
                themeViewHolder.imageView2.setImageResource(R.drawable.theme_brown_abc);
                break;
            case KeyboardTheme.THEME_ID_GREY:
                themeViewHolder.imageView1.setImageResource(R.drawable.theme_grey_on);
                themeViewHolder.imageView2.setImageResource(R.drawable.theme_grey_abc);
                break;
        }
        // Comparing ids rather than object identity matches the row even when the selected theme
        // is a different KeyboardTheme instance.
        if (theme.mThemeId == mSelectedTheme.mThemeId) {
            themeViewHolder.imageContainer.setBackgroundResource(R.drawable.theme_selected_background);
            themeViewHolder.radioButton.setChecked(true);
        } else {
            // Resource 0 removes the background; recycled holders need this so a previous
            // highlight doesn't linger.
            themeViewHolder.imageContainer.setBackgroundResource(0);
            themeViewHolder.radioButton.setChecked(false);
        }
    }


    @Override
    public int getItemCount() {
        return mThemesList.size();
    }

    public void saveSelectedKeyboardThemeId() {
        // Writes only the id, to the default shared preferences of the stored context.
        KeyboardTheme.saveKeyboardThemeId(mSelectedTheme.mThemeId, PreferenceManager.getDefaultSharedPreferences(mContext));
    }


    protected void updateSelectedTheme(KeyboardTheme theme) {
        mSelectedTheme = theme;
        // Rebinding every row is what unchecks the previously selected row and checks the new one.
        notifyDataSetChanged();
    }
}
