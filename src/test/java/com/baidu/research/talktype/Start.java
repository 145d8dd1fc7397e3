package com.baidu.research.talktype;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.baidu.research.talktype.app.SetupActivity;
import com.baidu.research.talktype.app.TestInputActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

/**
 * The start. Robolectric is the Android host here, and this class does the host's part: it starts
 * the launcher activity, then starts the keyboard on TestInputActivity's field as Android does, and
 * writes a PNG of each screen to target/screens. With -Dwav=FILE (16 kHz 16-bit mono) that file is
 * the microphone: it taps the mic, lets the audio play, taps again while it still listens and
 * prints the text that lands in the field. The default test run skips this class; README.md gives
 * the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Relative to the working directory of the run.
     */
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device: another keyboard is enabled and current, and install granted the normal
        // permissions.
        String other = "com.android.inputmethod.latin/.LatinIME";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, other);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, other);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECORD_AUDIO);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolved from the manifest and only printed. SetupActivity is started directly.
        String launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        System.out.println("Launcher activity: " + launcher);
        Activity setup = Robolectric.buildActivity(SetupActivity.class, launch).setup().get();
        save(setup.getWindow().getDecorView(), "setup.png");

        // The keyboard: the field takes focus, the service is bound to it and shows its input view.
        TestInputActivity activity = Robolectric.buildActivity(TestInputActivity.class).setup().get();
        EditText field = activity.findViewById(R.id.test_input_edittext);
        field.requestFocus();
        EditorInfo editorInfo = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(editorInfo);
        editorInfo.packageName = activity.getPackageName();
        TalkTypeMainInputMethodService ime =
                Robolectric.buildService(TalkTypeMainInputMethodService.class).create().get();
        // Driven through the InputMethod interface the system uses: startInput binds the field,
        // and showSoftInput asks for the keyboard.
        InputMethod inputMethod = ((InputMethodService) ime).onCreateInputMethodInterface();
        inputMethod.startInput(connection, editorInfo);
        inputMethod.showSoftInput(0, null);
        idle();
        // Robolectric has no window manager for input method windows, so the host shows the
        // input view at the bottom of the activity's window, as the keyboard window would.
        View keyboard = ime.onCreateInputView();
        activity.addContentView(keyboard, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Started after the view is attached. onWindowShown is what lets the message bar come up.
        ime.onStartInputView(editorInfo, false);
        ime.onWindowShown();
        idle();
        save(activity.getWindow().getDecorView(), "keyboard.png");

        String wav = System.getProperty("wav");
        if (wav != null && !wav.isEmpty()) {
            dictate(new File(wav), keyboard);
            System.out.println("Text in the field: " + field.getText());
            save(activity.getWindow().getDecorView(), "keyboard-after-dictation.png");
        }
    }

    private static void dictate(File wav, View keyboard) throws Exception {
        final InputStream audio = new FileInputStream(wav);
        // Skips a canonical 44-byte WAV header, and the rest is read as raw samples.
        audio.skip(44);
        // Holds 0 while the file still plays, and afterwards the wall-clock time it ran out. An
        // array so the callback can write it.
        final long[] ended = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // Once the file has ended, it is not read again.
                    int n = ended[0] == 0 ? audio.read(data, offset, size) : -1;
                    if (n <= 0) {
                        if (ended[0] == 0) {
                            ended[0] = System.currentTimeMillis();
                        }
                        // After the end, every read returns a full buffer of silence, so the
                        // recorder never sees the stream stop.
                        java.util.Arrays.fill(data, offset, offset + size, (byte) 0);
                        n = size;
                    }
                    // 16 kHz 16-bit mono is 32 bytes per millisecond, so reads keep real time:
                    // 3200 bytes sleep 100 ms.
                    Thread.sleep(n / 32);
                    return n;
                } catch (Exception e) {
                    // Any failure, including an interrupted sleep, reads as no data.
                    return 0;
                }
            }
        });
        // the mic ripple animates without end: frames follow the clock
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        View mic = keyboard.findViewById(R.id.micBtn);
        mic.performClick();
        idle();
        // Gives up after two minutes of wall time, whatever the audio length.
        long until = System.currentTimeMillis() + 120000;
        // Keeps listening until one second after the audio ran out.
        while ((ended[0] == 0 || System.currentTimeMillis() < ended[0] + 1000)
                && System.currentTimeMillis() < until) {
            wait(100);
        }
        // A session that has already ended (silence) is not followed by a new one.
        if (VoiceKeyboardManager.getInstance().isMicStarted()) {
            mic.performClick();
            idle();
        }
        // The final result arrives after the last audio has been sent and recognised.
        for (int i = 0; i < 300; i++) {
            wait(100);
        }
    }

    private static void wait(int ms) throws InterruptedException {
        // Moves the main looper's clock and the wall clock together, since the audio callback
        // sleeps in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(View view, String name) throws Exception {
        // The width is fixed at 1080 px, and the height is at most 1920.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // At least 1 px tall, since createBitmap rejects a zero height.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), Math.max(1, view.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written: " + file.getAbsolutePath());
    }
}
