package com.baidu.research.talktype;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.baidu.research.talktype.util.TTConfig;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The keyboard service as Android runs it, started on a new field of an activity. */
public class KeyboardFixture {
    public final Activity activity;
    public final EditText editText;
    public final TalkTypeMainInputMethodService service;
    public final View inputView;

    /** Creates the service and its input view, and starts input on a new field. */
    public KeyboardFixture(int inputType, int imeOptions) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        editText = new EditText(activity);
        editText.setInputType(inputType);
        editText.setImeOptions(imeOptions);
        activity.setContentView(editText);
        editText.requestFocus();
        // A new process: TTConfig's launch flags start cleared, as they do on Android.
        ReflectionHelpers.setStaticField(TTConfig.class, "sInstance",
                ReflectionHelpers.callConstructor(TTConfig.class));
        // Built only after TTConfig's instance is replaced, so anything the service reads from it
        // at creation comes from the fresh one.
        service = Robolectric.buildService(TalkTypeMainInputMethodService.class).create().get();
        inputView = service.onCreateInputView();
        // Shown in the activity's window, so its views are attached as in the keyboard's window.
        activity.addContentView(inputView, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        EditorInfo editorInfo = new EditorInfo();
        // The EditText fills in editorInfo here, and the package name is set afterwards.
        InputConnection ic = editText.onCreateInputConnection(editorInfo);
        editorInfo.packageName = activity.getPackageName();
        // InputMethodService returns these two fields as the current input connection and editor
        // info. With no system binding, nothing else sets them.
        ReflectionHelpers.setField(service, "mStartedInputConnection", ic);
        ReflectionHelpers.setField(service, "mInputEditorInfo", editorInfo);
        // Same order as Android: onStartInput, then onStartInputView. False means a fresh start,
        // not a restart.
        service.onStartInput(editorInfo, false);
        service.onStartInputView(editorInfo, false);
        // Runs the work the start posted to the main looper before a test looks at the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Slides one finger over the shown text keyboard through the middle of each letter's key (one
     * letter: a tap).
     */
    public void swipe(String letters) {
        KeyboardSwitcher switcher = ReflectionHelpers.getField(service, "mKeyboardSwitcher");
        KeyboardView view = switcher.getTextKeyboardView();
        // Keys have no positions until the view is measured and laid out. The width is fixed at
        // 1080 px, and the height is what the keyboard asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        long down = SystemClock.uptimeMillis();
        float[] from = null;
        int step = 0;
        for (char letter : letters.toCharArray()) {
            float[] to = null;
            for (Keyboard.Key key : view.getKeyboard().getKeys()) {
                // The last key whose first code is the letter wins. A letter with no key leaves to
                // null, and the swipe ends in a NullPointerException.
                if (key.codes[0] == letter) {
                    to = new float[] {key.x + key.width / 2f, key.y + key.height / 2f};
                }
            }
            // The first letter gets one event at its key's centre (i = 5 only). Each later letter
            // gets five evenly spaced points ending on its centre, e.g. x from 100 to 200 gives
            // 120, 140, 160, 180, 200.
            for (int i = from == null ? 5 : 1; i <= 5; i++, step++) {
                float x = from == null ? to[0] : from[0] + (to[0] - from[0]) * i / 5;
                float y = from == null ? to[1] : from[1] + (to[1] - from[1]) * i / 5;
                // Only the very first event is a DOWN. step counts events across all letters.
                int action = step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
                // Events are 20 ms apart: "ab" sends DOWN at 0 ms, MOVEs at 20 to 100 ms and UP at
                // 120 ms.
                view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, action, x, y, 0));
            }
            from = to;
        }
        // Lifts at the last key's centre. An empty string leaves from null and fails here.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, MotionEvent.ACTION_UP,
                from[0], from[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
