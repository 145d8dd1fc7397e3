// Stands in for AOSP LatinIME's class of this name: what one event did to the field, for the state update after it.
package com.android.inputmethod.event;

import com.android.inputmethod.latin.settings.SettingsValues;

public class InputTransaction {
    public final SettingsValues mSettingsValues;
    public final Event mEvent;
    public final int mShiftState;
    private boolean mDidAffectContents;

    public InputTransaction(final SettingsValues settingsValues, final Event event,
            final int shiftState) {
        mSettingsValues = settingsValues;
        mEvent = event;
        mShiftState = shiftState;
    }

    public void setDidAffectContents() {
        mDidAffectContents = true;
    }

    /** True when the event typed, deleted or sent something, so the shift state must follow. */
    public boolean didAffectContents() {
        return mDidAffectContents;
    }
}
