/*
 * Drives a Facebook sign-in and trades the resulting token for a Heyzap session. A button wired by
 * setupFacebookButton calls the onClick hook and then launchFacebookConnect, which opens the SDK
 * authorize flow. The hosting activity must pass its activity results to authorizeCallback so the
 * SDK can finish. LoginDialogListener then hands the token to setFacebookAccessToken, which posts
 * it along with any params gathered through addParams; on the reply it stores the user and calls
 * onFacebookLogin.
 */
package com.heyzap.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.heyzap.android.activity.AddFriendsOptions;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLogin {
    private static final String DEVELOPMENT_APP_ID = "YOUR_FACEBOOK_DEV_APP_ID";
    private static final String PRODUCTION_APP_ID = "YOUR_FACEBOOK_APP_ID";

    Activity parentActivity;
    FacebookLoginListener loginListener;
    private Facebook mFb;
    private boolean skipAddFriends = false;
    /**
     * Shared by every request from this instance, so keys added with addParams, and those set by
     * setFacebookAccessToken, stay in place for later logins.
     */
    private HeyzapRequestParams params;

    /**
     * Package-private, so outside code uses the one-argument constructor, which leaves
     * loginListener null.
     */
    FacebookLogin(Activity parentActivity, FacebookLoginListener loginListener) {
        this.loginListener = loginListener;
        this.parentActivity = parentActivity;
        this.params = new HeyzapRequestParams();
        if (Utils.isDev()) {
            mFb = new Facebook(DEVELOPMENT_APP_ID);
        } else {
            mFb = new Facebook(PRODUCTION_APP_ID);
        }
    }

    public FacebookLogin(Activity parentActivity) {
        this(parentActivity, null);
    }

    public void addParams(String key, String value) {
        params.put(key, value);
    }

    /**
     * Must be called from the hosting activity's onActivityResult; without it the authorize flow
     * never reaches LoginDialogListener.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        mFb.authorizeCallback(requestCode, resultCode, data);
    }

    public void destroy() {
        if (mFb == null) {
            return;
        }
        mFb.destroy();
    }

    public void launchFacebookConnect() {
        String[] PERMISSIONS =
                new String[] {
                        "publish_stream",
                        "email"
                };

        // The result of the permission request arrives at a new LoginDialogListener.
        mFb.authorize(parentActivity, PERMISSIONS, new LoginDialogListener());
    }

    /**
     * This and the next three empty methods are hooks for subclasses: onCancel, onClick and
     * onError run before the listener is told, and onFacebookLogin runs after the server reply.
     */
    public void onCancel() {
    }

    public void onClick() {
    }

    public void onError() {
    }

    public void onFacebookLogin(boolean newUser) {
    }

    public void setFacebookAccessToken(String accessToken) {
        params.put("accessToken", accessToken);
        params.put("referrer", CurrentUser.getReferrer());
        params.put("android_version", Build.VERSION.RELEASE);
        HeyzapRestClient.post(parentActivity, "facebook_login", params, new HeyzapResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                CurrentUser.setFromJson(response);
                boolean newUser = false;
                // A reply without a profile object throws here; the exception is logged, newUser
                // stays false and onFacebookLogin(false) still runs.
                try {
                    if (response.getJSONObject("profile").has("new_user")
                            && response.getJSONObject("profile").getBoolean("new_user")) {
                        Analytics.event("registration-success");
                        Analytics.event("registration-new-facebook-user");
                        newUser = true;
                        // New users go to AddFriendsOptions with an interrupt flag unless
                        // setSkipAddFriends was called; autofollow runs either way.
                        if (!skipAddFriends) {
                            Intent intent = new Intent(parentActivity, AddFriendsOptions.class);
                            intent.putExtra("interrupt", true);
                            parentActivity.startActivity(intent);
                        }
                        ContactCache.autofollow(parentActivity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                onFacebookLogin(newUser);

            }

        }.setLoadingText(parentActivity, "Logging in with Facebook.."));
    }

    public void setSkipAddFriends() {
        skipAddFriends = true;
    }

    public void setupFacebookButton(int viewId) {
        setupFacebookButton(parentActivity.findViewById(viewId));
    }

    public void setupFacebookButton(View button) {
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FacebookLogin.this.onClick();
                launchFacebookConnect();
            }
        });
    }
        private final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            // loginListener.onSuccess fires as soon as the token is posted, before the server
            // answers; onFacebookLogin marks the point where the reply has been handled.
            setFacebookAccessToken(mFb.getAccessToken());
            if (loginListener != null) {
                loginListener.onSuccess();
            }
        }

        public void onFacebookError(FacebookError e) {
            FacebookLogin.this.onError();
            if (loginListener != null) {
                loginListener.onError(e.getMessage());
            }
        }

        public void onError(DialogError e) {
            FacebookLogin.this.onError();
            if (loginListener != null) {
                loginListener.onError(e.getMessage());
            }
        }

        public void onCancel() {
            FacebookLogin.this.onCancel();
            if (loginListener != null) {
                // A cancel reaches the listener through onError with the text "Action Canceled".
                loginListener.onError("Action Canceled");
            }
        }
    }
    public static class FacebookLoginListener {
        public void onSuccess() {};
        public void onError(String error) {};
    }

}
