package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not served here: it writes each event to the log
 * under the tag "Answers" instead of sending it.
 */
public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
        Log.i("Answers", event.toString());
    }
}
