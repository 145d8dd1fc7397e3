package com.baidu.research.talktype;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;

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
        service = Robolectric.buildService(TalkTypeMainInputMethodService.class).create().get();
        inputView = service.onCreateInputView();
        // Shown in the activity's window, so its views are attached as in the keyboard's window.
        activity.addContentView(inputView, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        EditorInfo editorInfo = new EditorInfo();
        InputConnection ic = editText.onCreateInputConnection(editorInfo);
        editorInfo.packageName = activity.getPackageName();
        ReflectionHelpers.setField(service, "mStartedInputConnection", ic);
        ReflectionHelpers.setField(service, "mInputEditorInfo", editorInfo);
        service.onStartInput(editorInfo, false);
        service.onStartInputView(editorInfo, false);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
