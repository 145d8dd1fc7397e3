/* Stand-in for the Answers usage-reporting kit: a plain kit that reports nothing. */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
