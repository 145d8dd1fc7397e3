/*
 * Drives TalkTypeMainInputMethodService through a fresh KeyboardFixture from open(), then acts on
 * its input view as a user would: clicking panel buttons, tapping keys on the laid-out text
 * keyboard, and sending raw multi-pointer touches to the trackpad. Results are checked in the
 * EditText's content and selection, in default shared preferences, in the next started activity or
 * latest toast, and in private fields read with ReflectionHelpers. open() must run before any
 * helper, because every helper reads the fields it sets. After each action the main looper is
 * idled so posted work has run before asserting.
 */
package com.baidu.research.talktype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;

import com.android.inputmethod.keyboard.KeyboardTheme;
import com.android.inputmethod.latin.permissions.PermissionsActivity;
import com.android.inputmethod.latin.settings.KeyboardThemePickerActivity;
import android.view.ViewGroup;

import com.android.inputmethod.latin.settings.SettingsActivity;

import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.emoji.EmojiPalettesView;
import com.android.inputmethod.latin.utils.ResourceUtils;
import com.baidu.research.talktype.util.AnalyticsManager;
import com.baidu.research.talktype.view.AlertView;
import com.baidu.research.talktype.view.MessageBarView;
import com.baidu.research.talktype.view.TalkTypeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The keyboard service as Android runs it, on a real EditText of an activity. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardServiceTest {
    /**
     * Set only by open(); null before it, and replaced whenever open() runs again, as
     * returnKeyTypesANewLineOrPerformsTheFieldsAction does between its two cases.
     */
    TalkTypeMainInputMethodService service;
    EditText editText;
    View inputView;

    /**
     * Each call builds a new activity, field and service, so state from an earlier call is left
     * behind and every later helper works on the new one.
     */
    void open(int inputType, int imeOptions) {
        KeyboardFixture keyboard = new KeyboardFixture(inputType, imeOptions);
        service = keyboard.service;
        editText = keyboard.editText;
        inputView = keyboard.inputView;
    }

    /**
     * Runs every task queued on the main looper; clicks and taps that post work need this before
     * their effects can be asserted.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Read from the service's private field by name, so renaming mKeyboardSwitcher breaks every
     * test that uses it.
     */
    KeyboardSwitcher switcher() {
        return ReflectionHelpers.getField(service, "mKeyboardSwitcher");
    }

    /**
     * The isShown check makes a click on a hidden button fail instead of silently firing; an id
     * missing from inputView gives a NullPointerException here.
     */
    void click(int id) {
        View view = inputView.findViewById(id);
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    /** Taps the key with this code on the shown text or symbols keyboard. */
    void tapKey(int code) {
        // Gives the keyboard view a 1080-pixel-wide exact size and a free height before any touch
        // is sent; the touch point itself is taken from the key's own x, y, width and height.
        KeyboardView keyboardView = switcher().getTextKeyboardView();
        keyboardView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        keyboardView.layout(0, 0, keyboardView.getMeasuredWidth(), keyboardView.getMeasuredHeight());
        // Only the primary code codes[0] is matched, and the first matching key wins; with a key
        // at x 0 and width 100, the tap lands at x 50.
        for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                long t = SystemClock.uptimeMillis();
                float x = key.x + key.width / 2f;
                float y = key.y + key.height / 2f;
                // onTouchEvent is called directly, bypassing dispatch, with down and up at the
                // same point 50 ms apart, which makes a tap.
                keyboardView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                keyboardView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                idle();
                return;
            }
        }
        // Reached when the shown keyboard has no such key, for example a letter while the symbols
        // layout is up.
        throw new AssertionError("no key " + code);
    }

    @Test
    public void openingTheKeyboardShowsTheVoicePanelSizedWithTheActionIcon() {
        // IME_ACTION_SEARCH is what later selects the search drawable for the return button.
        open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
        View visible = switcher().getVisibleKeyboardView();
        assertTrue(visible instanceof TalkTypeView);
        assertSame(service, ((TalkTypeView) visible).getMainInputMethodService());
        // The panel is expected to be as tall as the default keyboard plus the suggestions strip.
        int expectedHeight = ResourceUtils.getDefaultKeyboardHeight(service.getResources())
                + service.getResources().getDimensionPixelSize(R.dimen.config_suggestions_strip_height);
        assertEquals(expectedHeight, visible.getLayoutParams().height);
        ImageView returnButton = (ImageView) inputView.findViewById(R.id.return_button);
        // getCreatedFromResId tells which drawable resource the button image came from, so the
        // icon is checked without comparing bitmaps.
        assertEquals(R.drawable.ic_keyboard_search_dark,
                shadowOf(returnButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void panelKeysSwitchKeyboardsAndTheTextKeyboardTypesAndMicReturns() {
        open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        // keyboard_button replaces the voice panel with the text keyboard view.
        click(R.id.keyboard_button);
        KeyboardView keyboardView = switcher().getTextKeyboardView();
        assertSame(keyboardView, switcher().getVisibleKeyboardView());
        tapKey('h');
        tapKey('i');
        // Trace: h and i give "hi", shift then a gives "hiA", -5 deletes the A, and o gives "hio",
        // so the shifted letter never survives.
        tapKey(-1);   // shift: the next letter is a capital
        tapKey('a');
        tapKey(-5);
        tapKey('o');
        assertEquals("hio", editText.getText().toString());
        // -7 returns to the voice panel, as the next assertion checks.
        tapKey(-7);
        assertTrue(switcher().getVisibleKeyboardView() instanceof TalkTypeView);

        // The symbols come up on the same KeyboardView; tapping x after -14 proves that key brings
        // letters back, since tapKey would throw otherwise.
        click(R.id.more_symbols_button);
        assertSame(keyboardView, switcher().getVisibleKeyboardView());
        tapKey('7');
        tapKey(-14);
        tapKey('x');
        assertEquals("hio7x", editText.getText().toString());
        tapKey(-7);

        click(R.id.emoji_button);
        EmojiPalettesView emoji = switcher().getEmojiPalettesView();
        assertSame(emoji, switcher().getVisibleKeyboardView());
        ((android.view.ViewGroup) emoji.getChildAt(0)).getChildAt(0).performClick();
        assertEquals("hio7x\uD83D\uDE00", editText.getText().toString());
    }

    @Test
    public void returnKeyTypesANewLineOrPerformsTheFieldsAction() {
        // Multi-line with no action: return inserts a newline at the cursor placed after "ab".
        open(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_NONE);
        editText.setText("ab");
        editText.setSelection(2);
        click(R.id.return_button);
        assertEquals("ab\n", editText.getText().toString());

        // A second open() gives a new empty field, so the final assertion shows the search action
        // ran without typing anything.
        open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
        final int[] action = {0};
        // Records the action id the field receives; returning true marks the action handled.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            action[0] = actionId;
            return true;
        });
        click(R.id.return_button);
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action[0]);
        assertEquals("", editText.getText().toString());
    }

    /**
     * An alert counts as shown only while it is the last child of the input view's root; null is
     * how the tests tell that it has closed.
     */
    AlertView shownAlert() {
        ViewGroup root = (ViewGroup) inputView;
        View last = root.getChildAt(root.getChildCount() - 1);
        return last instanceof AlertView ? (AlertView) last : null;
    }

    /**
     * Throws a NullPointerException if no alert is shown, so each tap also proves that an alert
     * was up.
     */
    void tapAlertButton(int id) {
        shownAlert().findViewById(id).performClick();
        idle();
    }

    @Test
    public void ratingBarRunsTheAlertChainToItsEnd() {
        // Seeds the stored version, a launch count of 60 and the seen app message; with these
        // values the tests expect the rating bar, not an app message.
        android.content.SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The 1.1.0 app message has been seen, so only the rating bar comes up.
        prefs.edit().putString("appVersion", "1.1.0").putLong("launchCount", 60)
                .putString("appMessagesShown", "1.1.0").commit();
        open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        // The message bar is chosen when the window is shown, so each scenario calls this after
        // seeding the preferences.
        service.onWindowShown();
        MessageBarView bar = switcher().getMessageBarView();
        assertTrue(bar.isShown());
        assertEquals(service.getString(R.string.ratings_bar_title), bar.getMessage().toString());

        // Rate now: never asked again, and the Play Store page opens.
        bar.performClick();
        // Clicking the bar hides it and opens the first rating dialog.
        assertFalse(bar.isShown());
        assertEquals(service.getString(R.string.ratings_rate_description),
                ((TextView) shownAlert().findViewById(R.id.alert_title)).getText().toString());
        // Positive on the rate dialog sets neverShow and starts the store page intent checked
        // below.
        tapAlertButton(R.id.alert_positive_button);
        assertNull(shownAlert());
        assertTrue(prefs.getBoolean("neverShow", false));
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.baidu.research.talktype", market.getDataString());

        // No, then feedback: reminded later, and the feedback intent starts.
        prefs.edit().clear().putString("appVersion", "1.1.0").putLong("launchCount", 60)
                .putString("appMessagesShown", "1.1.0").commit();
        // The prefs were cleared and re-seeded above, so neverShow from the previous scenario does
        // not keep the bar away here.
        service.onWindowShown();
        bar.performClick();
        // Negative on the rate dialog moves on to the feedback dialog instead of closing.
        tapAlertButton(R.id.alert_negative_button);
        assertEquals(service.getString(R.string.ratings_feedback_description),
                ((TextView) shownAlert().findViewById(R.id.alert_title)).getText().toString());
        tapAlertButton(R.id.alert_positive_button);
        assertNull(shownAlert());
        // Positive on feedback stores remindMe and starts a feedback activity.
        assertTrue(prefs.getBoolean("remindMe", false));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // No, no, then never: the close dialog ends the chain and the bar stays away.
        prefs.edit().clear().putString("appVersion", "1.1.0").putLong("launchCount", 60)
                .putString("appMessagesShown", "1.1.0").commit();
        service.onWindowShown();
        bar.performClick();
        // Chain: negative on rate leads to feedback, negative on feedback leads to the close
        // dialog checked next.
        tapAlertButton(R.id.alert_negative_button);
        tapAlertButton(R.id.alert_negative_button);
        assertEquals(service.getString(R.string.ratings_close_description),
                ((TextView) shownAlert().findViewById(R.id.alert_title)).getText().toString());
        // Negative on the close dialog means never, which sets neverShow.
        tapAlertButton(R.id.alert_negative_button);
        assertNull(shownAlert());
        assertTrue(prefs.getBoolean("neverShow", false));
        // With neverShow set, showing the window again leaves the bar hidden.
        service.onWindowShown();
        assertFalse(bar.isShown());

        // The bar's close button goes straight to the close dialog; remind me later.
        prefs.edit().clear().putString("appVersion", "1.1.0").putLong("launchCount", 60)
                .putString("appMessagesShown", "1.1.0").commit();
        service.onWindowShown();
        // The bar's close button skips the rate and feedback dialogs; positive on the close dialog
        // here means remind me, so neverShow stays false.
        bar.getCloseButton().performClick();
        assertFalse(bar.isShown());
        tapAlertButton(R.id.alert_positive_button);
        assertNull(shownAlert());
        assertTrue(prefs.getBoolean("remindMe", false));
        assertFalse(prefs.getBoolean("neverShow", false));
    }

    @Test
    public void appMessageOfTheVersionIsShownOnceAndOpensSettings() throws Exception {
        // Installs the package as version 1.0.1 while the stored appVersion is 1.0.0, so the
        // keyboard sees the upgrade and shows the 1.0.1 message.
        android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.baidu.research.talktype", 0);
        info.versionName = "1.0.1";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("appVersion", "1.0.0").commit();
        open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        service.onWindowShown();
        MessageBarView bar = switcher().getMessageBarView();
        assertTrue(bar.isShown());
        assertEquals(service.getString(R.string.app_message_1_0_1), bar.getMessage().toString());
        bar.performClick();
        assertFalse(bar.isShown());
        // Clicking that message starts SettingsActivity.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Hiding and reshowing the window does not bring the message back, so it is shown once per
        // version.
        service.onWindowHidden();
        service.onWindowShown();
        assertFalse(bar.isShown());
    }

    @Test
    public void appMessageOfTheSwipeVersionIsShownWithSwipe() {
        // Only the stored version is set here; the bar then shows the 1.1.0 message, and clicking
        // it records "1.1.0" in appMessagesShown.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("appVersion", "1.0.1").commit();
        open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        service.onWindowShown();
        MessageBarView bar = switcher().getMessageBarView();
        assertTrue(bar.isShown());
        assertEquals(service.getString(R.string.app_message_1_1_0), bar.getMessage().toString());
        bar.performClick();
        assertFalse(bar.isShown());
        assertEquals("1.1.0", PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).getString("appMessagesShown", null));
    }

    @Test
    public void dictationWithoutTheMicPermissionAsksAndToastsADenial() {
        open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        // No permission is granted in this test, so the mic button starts PermissionsActivity
        // instead of listening.
        click(R.id.micBtn);
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, ask)
                .setup().get();
        // The first permission requested must be RECORD_AUDIO; the same array is reused as the
        // result's permissions below.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.RECORD_AUDIO", asked[0]);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A denied result finishes the activity, shows the denial toast and leaves the mic
        // stopped.
        activity.onRequestPermissionsResult(requestCode, asked,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(service.getString(R.string.record_audio_permission_denied_message),
                ShadowToast.getTextOfLatestToast());
        assertFalse(VoiceKeyboardManager.getInstance().isMicStarted());

        // Asked again and granted: recognition starts.
        click(R.id.micBtn);
        ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        activity = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The permissions are granted on the application before the granted result is delivered,
        // so any later permission check by the service also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.RECORD_AUDIO", "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE");
        activity.onRequestPermissionsResult(requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(VoiceKeyboardManager.getInstance().isMicStarted());
        // VoiceKeyboardManager is a singleton, so recognition is cancelled here to keep a started
        // mic out of later tests.
        VoiceKeyboardManager.getInstance().cancelVoiceRecognition();
    }

    @Test
    public void settingsKeyOpensSettingsWithAboutAndTheThemeUsedByTheKeyboard() {
        open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        // The settings button starts SettingsActivity, which is then built from that intent.
        click(R.id.settings_button);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent)
                .setup().get();
        idle();
        assertEquals(service.getString(R.string.settings_title),
                settings.getSupportActionBar().getTitle().toString());
        PreferenceFragment main = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);

        // About: the version, and its links open their pages.
        main.onPreferenceTreeClick(main.getPreferenceScreen(), main.findPreference("screen_about"));
        // Runs the fragment transaction started by the click, so the about fragment has replaced
        // the main one in android.R.id.content before it is looked up.
        settings.getFragmentManager().executePendingTransactions();
        PreferenceFragment about = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        assertEquals(service.getString(R.string.settings_about_talktype),
                settings.getSupportActionBar().getTitle().toString());
        assertEquals("1.1.0", about.findPreference("screen_version").getSummary().toString());
        about.onPreferenceTreeClick(about.getPreferenceScreen(), about.findPreference("screen_terms"));
        // The terms link starts an ACTION_VIEW intent whose data is the terms_url string.
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(service.getString(R.string.terms_url), page.getDataString());

        // Theme: the picker lists six themes; the chosen one is saved and themes the keyboard
        // when it shows again.
        main.onPreferenceTreeClick(main.getPreferenceScreen(), main.findPreference("screen_theme"));
        Intent pickerIntent = shadowOf(settings).getNextStartedActivity();
        ActivityController<KeyboardThemePickerActivity> picker =
                Robolectric.buildActivity(KeyboardThemePickerActivity.class, pickerIntent).setup();
        RecyclerView list = (RecyclerView) picker.get().findViewById(R.id.themes_list);
        // A 1080 by 4000 exact layout gives the RecyclerView room to create its item views;
        // without layout getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // The adapter lists six themes; the fourth row, index 3, is blue.
        assertEquals(6, list.getAdapter().getItemCount());
        list.getChildAt(3).performClick();   // blue
        // The chosen theme is asserted only after pause, the point at which the test expects it to
        // be saved.
        picker.pause();
        assertEquals(13, KeyboardTheme.getKeyboardTheme(service).mThemeId);
        // Starting input view again applies the saved theme, and the panel's first child must then
        // have the blue panel colour as its background.
        service.onStartInputView(service.getCurrentInputEditorInfo(), false);
        View panel = service.getWindow().findViewById(R.id.keyboard_frame);
        int blue = service.getResources().getColor(R.color.kbd_blue_panel);
        assertEquals(blue, ((ColorDrawable) ((ViewGroup) panel).getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void textKeyboardFollowsTheFieldsCapsDeletesSelectionsAndHonoursNoEnterAction() {
        // Cap-sentences makes h a capital and o a capital after ". ", giving "Hi. Ok";
        // NO_ENTER_ACTION makes key 10 insert a newline despite the search action.
        open(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        click(R.id.keyboard_button);
        AnalyticsManager analytics = AnalyticsManager.getInstance();
        // The analytics counters are read before typing, and only their growth is asserted: one
        // word and five characters for these six taps.
        long words = ReflectionHelpers.<Long>getField(analytics, "mTextWordsTranscribed");
        long characters = ReflectionHelpers.<Long>getField(analytics, "mTextCharactersTranscribed");
        for (int code : new int[] {'h', 'i', '.', ' ', 'o', 'k'}) {
            tapKey(code);
        }
        assertEquals("Hi. Ok", editText.getText().toString());
        assertEquals(words + 1, (long) ReflectionHelpers.<Long>getField(analytics, "mTextWordsTranscribed"));
        assertEquals(characters + 5,
                (long) ReflectionHelpers.<Long>getField(analytics, "mTextCharactersTranscribed"));
        // Selection 1 to 4 covers "i. " in "Hi. Ok", so delete leaves "HOk".
        editText.setSelection(1, 4);
        tapKey(-5);
        assertEquals("HOk", editText.getText().toString());
        // With the cursor at 1 after the delete, code 10 inserts a newline there, giving "H\nOk".
        tapKey(10);
        assertEquals("H\nOk", editText.getText().toString());
    }

    @Test
    public void trackpadMovesASelectionFromMidWordToTheNextWord() {
        open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        editText.setText("hello world more");
        // Selects "llo" inside "hello"; one step right is expected to select the whole next word,
        // "world" at 6 to 11.
        editText.setSelection(2, 5);
        switcher().getTalkTypeView().onMoveRight(1);
        assertEquals(6, editText.getSelectionStart());
        assertEquals(11, editText.getSelectionEnd());
        // the same when the next word is the last
        editText.setText("hello world");
        editText.setSelection(2, 5);
        switcher().getTalkTypeView().onMoveRight(1);
        assertEquals(6, editText.getSelectionStart());
        assertEquals(11, editText.getSelectionEnd());
    }

    /**
     * Each point is {pointer id, x, y}; all points go into one event with a shared time, and the
     * action must carry the pointer index itself when it is a pointer down or up.
     */
    static MotionEvent touch(int action, float[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = (int) points[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][1];
            coords[i].y = points[i][2];
        }
        long t = SystemClock.uptimeMillis();
        // After the coordinates: meta state, button state, x and y precision of 1, then device id,
        // edge flags, source and flags, all 0.
        return MotionEvent.obtain(t, t, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void fingerCircleFollowsTheFingerLeftAfterTheFirstLifts() {
        open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        View pad = inputView.findViewById(R.id.trackpadView);
        // Finger 0 goes down at x 100, then finger 1 at x 300 as pointer index 1; both move 10
        // pixels.
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[] {0, 100, 100}));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] {0, 100, 100}, new float[] {1, 300, 100}));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE,
                new float[] {0, 110, 100}, new float[] {1, 310, 100}));
        // Without an index shift this lifts index 0, finger 0, so only finger 1 stays down and
        // moves to x 400.
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP,
                new float[] {0, 110, 100}, new float[] {1, 310, 100}));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[] {1, 400, 120}));
        // The trail view's circles are keyed by pointer id; only finger 1's must remain.
        java.util.Map<Integer, View> circles = ReflectionHelpers.getField(
                inputView.findViewById(R.id.trail_view), "mFingerTouchPointViews");
        assertEquals(java.util.Collections.singleton(1), circles.keySet());
        View circle = circles.get(1);
        // The circle is centred on the finger: its x is 400 minus half its width, within one
        // pixel.
        assertEquals(400 - circle.getLayoutParams().width / 2, circle.getX(), 1);
    }

    @Test
    public void aSecondFingerAfterMovingLeftDoesNotJumpTheCursorBack() {
        open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        editText.setText("one two three four five");
        // The cursor sits at the end of the 23-character text before the finger drags 50 pixels
        // left.
        editText.setSelection(23);
        View pad = inputView.findViewById(R.id.trackpadView);
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[] {0, 500, 100}));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[] {0, 450, 100}));
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        // The drag must have moved the selection left of 23; that start and end are kept to
        // compare with after the second finger.
        assertTrue(end < 23);
        // A second finger going down and a move in which finger 0 stays at 450 must leave the
        // selection exactly where the first drag put it.
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] {0, 450, 100}, new float[] {1, 700, 100}));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE,
                new float[] {0, 450, 100}, new float[] {1, 700, 100}));
        assertEquals(start, editText.getSelectionStart());
        assertEquals(end, editText.getSelectionEnd());
    }
}
