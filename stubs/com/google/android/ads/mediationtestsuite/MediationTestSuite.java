// Stand-in for the Google mobile ads mediation test suite: launch opens the suite's screen by
// starting an activity for the action
// "com.google.android.ads.mediationtestsuite.LAUNCH" (logged if no such screen is installed).
package com.google.android.ads.mediationtestsuite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MediationTestSuite {
    private static final String ACTION_LAUNCH = "com.google.android.ads.mediationtestsuite.LAUNCH";

    private MediationTestSuite() {
    }

    public static void launch(Context context) {
        Intent intent = new Intent(ACTION_LAUNCH);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("MediationTestSuite", "No mediation test suite screen: " + e.getMessage());
        }
    }
}
