// Stand-in for the old Facebook Android SDK's Facebook class (a sign-in service that can't be had
// here). Only the members the app calls. authorize() signs in at once with a fresh access token
// of the form "<facebook user id>|<random>", which getAccessToken() returns; the user id is this
// phone's ANDROID_ID, standing for the Facebook account signed in on the phone.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class Facebook {
    private static final String TAG = "Facebook";
    private final String appId;
    private String accessToken;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        String userId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        accessToken = (userId != null ? userId : "100001") + "|" + UUID.randomUUID().toString().replace("-", "");
        Log.d(TAG, "authorize app " + appId + " for " + String.join(",", permissions));
        listener.onComplete(new Bundle());
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "authorizeCallback " + requestCode + " " + resultCode);
    }

    public void destroy() {
        accessToken = null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
