/*
 * Robolectric tests that drive the keyboard service through a KeyboardFixture, swipe words across
 * its text keyboard, and check what lands in the edit field and the suggestion strip.
 * openTextKeyboard builds the fixture and moves to the alphabetic keyboard, and pick taps a strip
 * alternative found by its text. The second test expects learned picks to outlive the service: it
 * finishes input and destroys the service before building a new fixture, so those steps must stay
 * in that order.
 */
package com.baidu.research.talktype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.android.inputmethod.latin.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Swipe typing on the keyboard service's text keyboard, decoded by the swipe decoder. */
@RunWith(RobolectricTestRunner.class)
public class SwipeTypingTest {

    private static KeyboardFixture openTextKeyboard() {
        KeyboardFixture keyboard = new KeyboardFixture(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_NULL);
        // Sends the code that leaves the emoji keyboard for the alphabetic one, so the swipes that
        // follow are traced over letter keys.
        keyboard.service.onCodeInput(Constants.CODE_ALPHA_FROM_EMOJI, 0, 0, false);
        return keyboard;
    }

    /** Taps the strip's alternative with this text. */
    private static void pick(KeyboardFixture keyboard, String picked) {
        ViewGroup strip = (ViewGroup) keyboard.inputView.findViewById(R.id.suggestion_strip);
        for (int i = 0; i < strip.getChildCount(); i++) {
            // Each strip child is cast to TextView and compared by exact text; the first match is
            // clicked.
            if (((TextView) strip.getChildAt(i)).getText().toString().equals(picked)) {
                strip.getChildAt(i).performClick();
                return;
            }
        }
        // Fails the test, naming the wanted word, when no strip child has that text.
        throw new AssertionError("no " + picked + " in the strip");
    }

    @Test
    public void aSwipedWordIsTypedWithAlternativesAndAPickedOneReplacesIt() {
        KeyboardFixture keyboard = openTextKeyboard();
        keyboard.swipe("hello");
        // The decoded word is committed at once with a trailing space.
        assertEquals("hello ", keyboard.editText.getText().toString());
        ViewGroup strip = (ViewGroup) keyboard.inputView.findViewById(R.id.suggestion_strip);
        assertTrue(strip.isShown());
        TextView alternative = (TextView) strip.getChildAt(0);
        String word = alternative.getText().toString();
        // The first alternative must differ from the committed word, so clicking it makes a
        // visible replacement.
        assertFalse(word.equals("hello"));

        alternative.performClick();
        // The pick replaces "hello " with the alternative plus a space, and the strip then hides.
        assertEquals(word + " ", keyboard.editText.getText().toString());
        assertFalse(strip.isShown());
        // A touch that stays on its key is a tap.
        keyboard.swipe("a");
        assertEquals(word + " a", keyboard.editText.getText().toString());
    }

    @Test
    public void threeIdenticalPicksLeadTheStripAfterARestartUntilAnotherPick() {
        KeyboardFixture keyboard = openTextKeyboard();
        // Three rounds: each swipe of "the" appends "the ", and picking "there" replaces that
        // word.
        for (int i = 0; i < 3; i++) {
            keyboard.swipe("the");
            assertTrue(keyboard.editText.getText().toString().endsWith("the "));
            pick(keyboard, "there");
        }
        assertEquals("there there there ", keyboard.editText.getText().toString());
        keyboard.service.onFinishInputView(true);
        keyboard.service.onDestroy();

        keyboard = openTextKeyboard();
        keyboard.swipe("the");
        // After three identical picks, the new service commits "there" directly for the same
        // swipe.
        assertEquals("there ", keyboard.editText.getText().toString());
        // A different pick starts the count again.
        pick(keyboard, "three");
        keyboard.swipe("the");
        // One pick of "three" resets the count, so the swipe commits plain "the" again rather than
        // either pick.
        assertTrue(keyboard.editText.getText().toString().endsWith("three the "));
    }
}
