// Stand-in for the Airbrake error-reporting library's AirbrakeNotifier (an error-reporting
// service): only the static members the app calls, each logging what it is given.
package com.loopj.android.airbrake;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AirbrakeNotifier {
    private static final String TAG = "AirbrakeNotifier";

    public static void register(Context context, String apiKey, String environment, boolean notifyOnlyProduction) {
        Log.d(TAG, "register " + apiKey + " " + environment + " " + notifyOnlyProduction);
    }

    public static void notify(Throwable e, Map<String, String> extraData) {
        Log.e(TAG, "notify " + extraData, e);
    }
}
