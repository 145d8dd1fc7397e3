/*
 * Robolectric tests of the setup, tour and test-input screens. device() writes the enabled and
 * default input methods into secure settings and grants the network permissions. SetupActivity
 * uses that state to choose which step its action button offers, and the setup test pauses and
 * resumes the activity after each change so the step is chosen again. The other tests check that a
 * finished setup goes straight to settings, that the disclaimer links open their URLs, and that
 * the tour's pager, Next and Skip buttons lead to TryItOut.
 */
package com.baidu.research.talktype.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.android.inputmethod.latin.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    /**
     * Input method ids in the package/.class form that ENABLED_INPUT_METHODS holds; several
     * enabled ones are joined with a colon.
     */
    private static final String OTHER_IME = "com.android.inputmethod.latin/.LatinIME";
    private static final String THIS_IME =
            "com.baidu.research.talktype/.TalkTypeMainInputMethodService";

    /** The system's input method settings, and the permissions granted at install. */
    private static Application device(String enabled, String selected) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, enabled);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, selected);
        // Only the network permissions are granted here; RECORD_AUDIO is left ungranted so the
        // setup's permission step can be reached.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        return app;
    }

    /**
     * Clicks the action button and idles the main looper so the click's queued work runs. The
     * label read from the returned button is still the step's label, since the step only changes
     * on the next resume.
     */
    private static Button click(SetupActivity activity) {
        Button button = activity.findViewById(R.id.action_button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return button;
    }

    @Test
    public void setupWalksThroughEnableSelectAndPermission() {
        Application app = device(OTHER_IME, OTHER_IME);
        ActivityController<SetupActivity> controller =
                Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity activity = controller.get();
        // With this keyboard neither enabled nor selected, the button offers enabling and opens
        // the system input method settings.
        assertEquals(activity.getString(R.string.main_enable_button_text),
                click(activity).getText().toString());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, settings.getAction());

        // Appends this keyboard to the enabled list. Pause and resume make the activity re-check
        // and offer the select step.
        device(OTHER_IME + ":" + THIS_IME, OTHER_IME);
        controller.pause().resume();
        assertEquals(activity.getString(R.string.main_select_button_text),
                click(activity).getText().toString());
        // The select step starts no activity, so there is no next started intent.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        device(OTHER_IME + ":" + THIS_IME, THIS_IME);
        controller.pause().resume();
        assertEquals(activity.getString(R.string.main_permissions_button_text),
                click(activity).getText().toString());
        // The permission step asks for RECORD_AUDIO as the first permission of its request.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The permission is granted before the result is delivered, so any recheck sees it. The 0
        // in the result array is PackageManager.PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        assertEquals(activity.getString(R.string.main_tour_button_text),
                click(activity).getText().toString());
        assertEquals(TourFragmentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After starting the tour, the setup activity finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setupCompleteAtLaunchGoesToSettings() {
        Application app = device(THIS_IME, THIS_IME);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only create() is run; the jump to settings must already happen there when this keyboard
        // is enabled and selected and audio is granted.
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).create().get();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disclaimerLinksOpenTermsAndPrivacy() {
        device(OTHER_IME, OTHER_IME);
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.disclaimerText)).getText();
        String whole = text.toString();
        // Finds where each link's text starts in the disclaimer; the span is then looked up over
        // that first character.
        int terms = whole.indexOf(activity.getString(R.string.main_disclaimer_terms_link));
        int privacy = whole.indexOf(activity.getString(R.string.main_disclaimer_privacy_link));
        // The span is clicked with a null view, and it must open the URL without using its view.
        text.getSpans(terms, terms + 1, ClickableSpan.class)[0].onClick(null);
        assertEquals(activity.getString(R.string.terms_url),
                shadowOf(activity).getNextStartedActivity().getDataString());
        text.getSpans(privacy, privacy + 1, ClickableSpan.class)[0].onClick(null);
        assertEquals(activity.getString(R.string.privacy_url),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void testInputActivityShowsItsField() {
        TestInputActivity activity = Robolectric.setupActivity(TestInputActivity.class);
        EditText field = activity.findViewById(R.id.test_input_edittext);
        assertTrue(field.isShown());
    }

    @Test
    public void tourShowsItsPagesWithSwipeAndEndsInTryItOut() {
        TourFragmentActivity activity = Robolectric.setupActivity(TourFragmentActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.tour_pager);
        // Swipe typing is available (the swipe decoder's library loads), so all six pages show.
        assertEquals(6, pager.getAdapter().getCount());
        // Child 0 of the pager is the first page, bound before any Next click.
        TextView title = pager.getChildAt(0).findViewById(R.id.tour_title_textview);
        assertEquals(activity.getString(R.string.tour_title_1), title.getText().toString());
        TextView description = pager.getChildAt(0).findViewById(R.id.tour_description_textview);
        assertEquals(activity.getString(R.string.tour_description_1), description.getText().toString());

        View next = activity.findViewById(R.id.tour_next_button_container);
        // Five Next clicks, each followed by an idle, move from page 0 to the last page, 5.
        for (int page = 1; page < 6; page++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(5, pager.getCurrentItem());
        // On the last page the Next button stays visible and Skip becomes invisible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tour_next_button_textview).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.skip_button).getVisibility());
        // One more Next leaves the tour for TryItOut.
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
