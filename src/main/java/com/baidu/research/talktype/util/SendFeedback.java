package com.baidu.research.talktype.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.baidu.research.talktype.R;

/**
 * The feedback e-mail. It can be started from the keyboard service, so it opens in a new task.
 */
public class SendFeedback {

    public static Intent createIntent(Context context) {
        // SENDTO with a mailto address limits the choice to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", context.getString(R.string.feedback_email), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
        // The two leading newlines put the app, version, Android release and device model below
        // where the user starts typing.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + context.getString(R.string.app_name) + " "
                + new AppInfo(context).appVersionName + ", Android " + Build.VERSION.RELEASE
                + ", " + Build.MODEL);
        // Without NEW_TASK, starting this from a service context throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
