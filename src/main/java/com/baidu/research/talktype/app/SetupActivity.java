/*
 * Walks the user through three setup steps for the keyboard: enabling it as an input method,
 * choosing it as the current one, and granting dangerous permissions. After that it hands off to
 * the tour. getState recomputes the step from system settings and permissions on every call, so no
 * step is stored; onCreate, refreshViews and performAction each ask it afresh. refreshViews paints
 * the step indicators, connector lines, instruction text and button label for that step, and
 * performAction, run from the single action button, launches whatever that step needs. The screen
 * is refreshed on resume and again whenever the window regains focus.
 */
package com.baidu.research.talktype.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.inputmethod.latin.settings.SettingsActivity;
import com.baidu.research.talktype.R;
import com.baidu.research.talktype.util.PermissionHelper;
import com.baidu.research.talktype.util.SettingUtils;
import com.baidu.research.talktype.util.TTUtils;
import com.baidu.research.talktype.view.StepButtonView;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * The main activity for Talktype setup, shows setup tips
 */

public class SetupActivity extends Activity {

    private static final String TAG = SetupActivity.class.getSimpleName();

    /**
     * Created in onCreate only on the setup path, and used to defer refreshes triggered by focus
     * changes.
     */
    private Handler mHandler;


    /**
     * These fields stay null until ButterKnife.bind runs in onCreate.
     */
    @Bind(R.id.step_one_view)
    StepButtonView mStepOneView;
    @Bind(R.id.step_two_view)
    StepButtonView mStepTwoView;
    @Bind(R.id.step_three_view)
    StepButtonView mStepThreeView;

    @Bind(R.id.one_to_two_line)
    View mOneToTwoLine;
    @Bind(R.id.two_to_three_line)
    View mTwoToThreeLine;

    @Bind(R.id.instructions_textview)
    TextView mInstructionsTextView;

    @Bind(R.id.action_button)
    Button mActionButton;

    @Bind(R.id.disclaimerText)
    TextView mDisclaimerText;

    /**
     * Setup steps in the order the user must complete them; getState returns exactly one of them.
     */
    private enum State {
        // Input method is not enabled
        NeedEnable,
        /// Enabled but not default
        NeedSelect,
        /// Enabled and default but not have all dangerous permissions
        NeedPermission,
        /// Enable and all permissions
        Complete
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        // A user who has already finished setup skips this screen and goes straight to the
        // settings activity; no layout is inflated on that path.
        if(getState() == State.Complete) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            finish();
        }
        else {
            setContentView(R.layout.main_activity);
            // Binding must come after setContentView, because it looks the views up in the
            // inflated layout.
            ButterKnife.bind(this);
            mHandler = new Handler();

            mStepOneView.setText("1");
            mStepTwoView.setText("2");
            mStepThreeView.setText("3");

            // The button's meaning changes with the step, so the listener defers to performAction,
            // which rechecks the state at click time.
            mActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performAction();
                }
            });

            String mainDisclaimerString = getString(R.string.main_disclaimer);
            String privacyLinkString =  getString(R.string.main_disclaimer_privacy_link);
            String termsLinkString =  getString(R.string.main_disclaimer_terms_link);

            // Both link phrases are found by searching the full disclaimer text, so each must
            // appear verbatim inside main_disclaimer. For example, a phrase found at index 10 with
            // length 14 gets a span covering characters 10 to 24.
            final int startIndexP = mainDisclaimerString.indexOf(privacyLinkString);
            final int endIndexP = startIndexP + privacyLinkString.length();

            final int startIndexT = mainDisclaimerString.indexOf(termsLinkString);
            final int endIndexT = startIndexT + termsLinkString.length();

            final SpannableString ss = new SpannableString(mainDisclaimerString);
            ClickableSpan clickableSpanT = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    TTUtils.showTermsWebPage(SetupActivity.this);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Sets the link colour to the primary colour before the base class applies its
                    // link styling.
                    ds.linkColor = getResources().getColor(R.color.colorPrimary);
                    super.updateDrawState(ds);
                }
            };

            ClickableSpan clickableSpanP = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    TTUtils.showPrivacyWebPage(SetupActivity.this);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.linkColor = getResources().getColor(R.color.colorPrimary);
                    super.updateDrawState(ds);
                }
            };

            // Exclusive-exclusive spans do not widen when text is inserted at their edges.
            ss.setSpan(clickableSpanT, startIndexT, endIndexT, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(clickableSpanP, startIndexP, endIndexP, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            mDisclaimerText.setText(ss);
            // LinkMovementMethod routes taps on the spans to their onClick handlers, and the
            // transparent highlight hides the tap highlight.
            mDisclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
            mDisclaimerText.setHighlightColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluated on every resume, because the user may have changed input method settings
        // elsewhere in the meantime.
        refreshViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The refresh is posted rather than run inline, so it runs after the focus event is
        // handled. This picks up changes made in an input method picker that takes window focus
        // away without pausing the activity.
        if(hasFocus) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                }
            });
        }
    }

    /**
     * Performs the current action associated with button
     */
    protected void performAction() {
        // The state is read fresh rather than taken from what the screen shows, so a stale screen
        // still launches the right step.
        State state = getState();
        switch(state) {
            case NeedEnable:
                SettingUtils.showInputMethodSetup(this);
                break;
            case NeedSelect:
                SettingUtils.showSelectInputMethodPicker(this);
                break;
            case NeedPermission:
                askForPermissions();
                break;
            case Complete:
                // Finishing here removes the setup screen from the back stack once the tour
                // starts.
                startActivity(new Intent(this, TourFragmentActivity.class));
                finish();
                break;
        }
    }

    /**
     * Return the current state based on selection and permissions
     * @return Current state
     */
    protected State getState() {
        // Conditions are checked in order: enabled, then selected, then permissions. Enabled and
        // selected but missing a permission yields NeedPermission; not enabled yields NeedEnable
        // whatever the other two flags are. Every combination matches one branch, so the initial
        // value is only a default.
        State state = State.NeedEnable;

        boolean isEnabled = SettingUtils.isTalkTypeEnabled(this);
        boolean isSelected = SettingUtils.isTalkTypeSelected(this);
        boolean isPermissionsSet = PermissionHelper.hasAllDangerousPermissions(this);

        if(!isEnabled) {
            state = State.NeedEnable;
        }
        else if(isEnabled && !isSelected) {
            state = State.NeedSelect;
        }
        else if(isEnabled && isSelected && !isPermissionsSet) {
            state = State.NeedPermission;
        }
        else if(isEnabled && isSelected && isPermissionsSet) {
            state = State.Complete;
        }

        return state;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result so the helper can match it to the request it made and notify its
        // listener.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Asks for necessary permissions.
     */
    protected void askForPermissions() {
        // No request is made when everything is already granted.
        if(!PermissionHelper.hasAllDangerousPermissions(this)) {
            PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionHelperListener() {
                @Override
                public void hasAllPermissions() {
                    Log.i(TAG, "All permissions has been granted");

                    // Refreshing here moves the screen on to the Complete step once the helper
                    // reports that all permissions are held.
                    refreshViews();
                }
            });
        }
    }

    /**
     * Refreshes the views based on the current selection and permission state
     */
    public void refreshViews() {
        // Each branch sets all three step indicators, both lines and both texts, so nothing is
        // left over from a previous state. A line takes the primary colour once the step before it
        // is done, and the setup line colour otherwise.
        State state = getState();
        switch(state) {
            case NeedEnable:
                mStepOneView.setState(StepButtonView.State.Active);
                mStepTwoView.setState(StepButtonView.State.Inactive);
                mStepThreeView.setState(StepButtonView.State.Inactive);
                mInstructionsTextView.setText(getApplicationContext().getText(R.string
                                .main_enable_description));
                mActionButton.setText(getResources().getString(R.string.main_enable_button_text));

                mOneToTwoLine.setBackgroundColor(getResources().getColor(R.color
                        .setup_line_color));
                mTwoToThreeLine.setBackgroundColor(getResources().getColor(R.color
                        .setup_line_color));
                break;
            case NeedSelect:
                mStepOneView.setState(StepButtonView.State.Complete);
                mStepTwoView.setState(StepButtonView.State.Active);
                mStepThreeView.setState(StepButtonView.State.Inactive);
                mInstructionsTextView.setText(getApplicationContext().getText(R.string
                        .main_select_description));
                mActionButton.setText(getResources().getString(R.string.main_select_button_text));

                mOneToTwoLine.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                mTwoToThreeLine.setBackgroundColor(getResources().getColor(R.color
                        .setup_line_color));
                break;
            case NeedPermission:
                mStepOneView.setState(StepButtonView.State.Complete);
                mStepTwoView.setState(StepButtonView.State.Complete);
                mStepThreeView.setState(StepButtonView.State.Active);
                mInstructionsTextView.setText(getApplicationContext().getText(R.string
                        .main_permissions_description));
                mActionButton.setText(getResources().getString(R.string
                        .main_permissions_button_text));

                mOneToTwoLine.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                mTwoToThreeLine.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                break;
            case Complete:
                mStepOneView.setState(StepButtonView.State.Complete);
                mStepTwoView.setState(StepButtonView.State.Complete);
                mStepThreeView.setState(StepButtonView.State.Complete);
                mInstructionsTextView.setText(getApplicationContext().getText(R.string
                        .main_tour_description));
                mActionButton.setText(getResources().getString(R.string.main_tour_button_text));

                mOneToTwoLine.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                mTwoToThreeLine.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                break;
        }
    }

}
