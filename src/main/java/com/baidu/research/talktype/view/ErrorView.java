/*
 * A banner that can be dismissed, with a message, an optional action button and a close button.
 * After inflation the close button hides the whole view by setting it GONE. setupErrorView then
 * fills in the message and either shows the action button, wired to the given callback, or hides
 * it. setupErrorView never changes the visibility of the banner itself, so a banner that was
 * closed stays hidden until the caller shows it again.
 */
package com.baidu.research.talktype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.baidu.research.talktype.R;

public class ErrorView extends RelativeLayout {
    @Bind(R.id.error_view_textview)
    TextView mErrorTextView;
    @Bind(R.id.error_view_button)
    Button mErrorActionButton;
    @Bind(R.id.close_button)
    ImageButton mCloseButton;

    private String mErrorText;
    private ErrorViewAction mErrorViewAction;

    public ErrorView(Context context) {
        super(context);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);

        // GONE rather than INVISIBLE, so the closed banner takes up no layout space.
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
            }
        });
    }

    /**
     * With a null action the button is hidden and errorButtonText is ignored. The listener reads
     * mErrorViewAction when the click happens, so a later call with a new action changes what an
     * earlier listener runs.
     */
    public void setupErrorView(String errorText, String errorButtonText, ErrorViewAction action) {
        mErrorTextView.setText(errorText);
        mErrorViewAction = action;
        if (mErrorViewAction == null) {
            mErrorActionButton.setVisibility(GONE);
        } else {
            mErrorActionButton.setVisibility(VISIBLE);
            mErrorActionButton.setText(errorButtonText);
            mErrorActionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mErrorViewAction.performAction();
                }
            });
        }
    }

    /**
     * The callback that runs when the action button is tapped.
     */
    public interface ErrorViewAction {
        public void performAction();
    }
}
