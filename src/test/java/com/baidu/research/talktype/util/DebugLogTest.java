/*
 * Builds the service's input view inside a plain activity with the debug log mode on and logs one
 * line. A long press on the settings key must then show that line, and the close key must hide the
 * log view and empty the log. tearDown resets the static flag and log afterwards.
 */
package com.baidu.research.talktype.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.research.talktype.R;
import com.baidu.research.talktype.TalkTypeMainInputMethodService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** In debug mode a long press on the voice panel's settings key shows the log. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    /**
     * Both the flag and the log are static, so without this reset their state would carry into
     * later tests in the same JVM.
     */
    @After
    public void tearDown() {
        DebugViewLogger.DEBUG_SHOW_LOG_MODE = false;
        DebugViewLogger.clearLog();
    }

    @Test
    public void longPressOnSettingsShowsTheLogAndCloseClearsIt() {
        DebugViewLogger.DEBUG_SHOW_LOG_MODE = true;
        Activity activity = Robolectric.setupActivity(Activity.class);
        TalkTypeMainInputMethodService service =
                Robolectric.buildService(TalkTypeMainInputMethodService.class).create().get();
        View inputView = service.onCreateInputView();
        // The view is attached to an activity so that isShown can report true, since that needs an
        // attached window.
        activity.setContentView(inputView, new FrameLayout.LayoutParams(-1, -2));
        DebugViewLogger.log("recognised hello");

        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(inputView.findViewById(R.id.settings_button).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        TextView log = inputView.findViewById(R.id.debug_textview);
        assertTrue(log.isShown());
        // Each logged line is stored with a trailing newline.
        assertEquals("recognised hello\n", log.getText().toString());

        inputView.findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, log.isShown());
        // Pushing the log to the view again after close yields empty text, showing that close
        // cleared the log.
        DebugViewLogger.sendLogToTextView(log);
        assertEquals("", log.getText().toString());
    }
}
