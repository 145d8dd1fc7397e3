package com.baidu.research.talktype.util;

import static org.junit.Assert.assertEquals;

import com.android.inputmethod.latin.SuggestedWords.SuggestedWordInfo;
import com.baidu.research.talktype.TalkTypeMainInputMethodService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;

/** The learned suggestion order is written when input finishes and read back when the keyboard starts. */
@RunWith(RobolectricTestRunner.class)
public class PickedSuggestionsTest {
    private static final ArrayList<String> ALTERNATIVES =
            new ArrayList<>(Arrays.asList("there", "their", "they're", "the"));

    private static ArrayList<SuggestedWordInfo> strip() {
        ArrayList<SuggestedWordInfo> strip = new ArrayList<>();
        for (String word : ALTERNATIVES) {
            strip.add(new SuggestedWordInfo(word, 0, ALTERNATIVES));
        }
        return strip;
    }

    private static String first(ArrayList<SuggestedWordInfo> strip) {
        return PickedSuggestionManager.getInstance().overrideSuggestionOrder(strip, ALTERNATIVES)
                .get(0).getWord();
    }

    @Test
    public void threeIdenticalPicksLeadTheStripAfterARestart() {
        ServiceController<TalkTypeMainInputMethodService> keyboard =
                Robolectric.buildService(TalkTypeMainInputMethodService.class).create();
        PickedSuggestionManager manager = PickedSuggestionManager.getInstance();
        manager.addPickedSuggestion(new SuggestedWordInfo("their", 0, ALTERNATIVES));
        manager.addPickedSuggestion(new SuggestedWordInfo("their", 0, ALTERNATIVES));
        assertEquals("there", first(strip()));
        manager.addPickedSuggestion(new SuggestedWordInfo("their", 0, ALTERNATIVES));
        keyboard.get().onFinishInputView(true);
        keyboard.destroy();

        Robolectric.buildService(TalkTypeMainInputMethodService.class).create();
        ArrayList<SuggestedWordInfo> strip = strip();
        assertEquals("their", first(strip));
        assertEquals(4, strip.get(0).mScore);

        // A different pick starts the count again.
        manager.addPickedSuggestion(new SuggestedWordInfo("the", 0, ALTERNATIVES));
        assertEquals("there", first(strip()));
    }
}
