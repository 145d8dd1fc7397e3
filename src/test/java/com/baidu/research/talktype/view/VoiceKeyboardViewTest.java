/*
 * Sets up the shared VoiceKeyboardManager singleton with a loopback speech server URL and inflates
 * voice_keyboard_view into an activity. It then clicks the mic button twice, checking the
 * manager's mic state and the status text after each click. tearDown cancels recognition so the
 * singleton is not left started.
 */
package com.baidu.research.talktype.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.baidu.research.talktype.R;
import com.baidu.research.talktype.VoiceKeyboardManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** The SDK's minimal mic view: its mic button toggles recognition and the view follows. */
@RunWith(RobolectricTestRunner.class)
public class VoiceKeyboardViewTest {

    @After
    public void tearDown() {
        // The manager is a singleton, so a session left running here would carry into later tests.
        VoiceKeyboardManager.getInstance().cancelVoiceRecognition();
    }

    @Test
    public void theMicButtonStartsAndStopsRecognition() {
        // the ripple animates while the mic is on
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The server URL is stored in the default preferences before the manager is set up and the
        // view is built.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("speech_server_url", "http://127.0.0.1:1/asr").commit();
        VoiceKeyboardManager manager = VoiceKeyboardManager.getInstance();
        manager.initWithContext(activity.getApplicationContext());
        VoiceKeyboardView view = (VoiceKeyboardView) LayoutInflater.from(activity)
                .inflate(R.layout.voice_keyboard_view, null);
        activity.setContentView(view);
        TextView status = view.findViewById(R.id.status_text_view);
        // Before any click the status text shows the tap_to_speak string.
        assertEquals(activity.getString(R.string.tap_to_speak), status.getText().toString());

        view.findViewById(R.id.micBtn).performClick();
        // Idling runs the work posted to the main looper, so the mic state and status text are
        // updated before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isMicStarted());
        // While recognition runs, the status changes to the say_instruction string.
        assertEquals(activity.getString(R.string.say_instruction), status.getText().toString());

        view.findViewById(R.id.micBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second click on the same button stops recognition.
        assertFalse(manager.isMicStarted());
    }
}
