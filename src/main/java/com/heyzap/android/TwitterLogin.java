/*
 * Wraps the Twitter sign-in screen. show starts TwitterLoginActivity for a result, and
 * onActivityResult turns that result into one of three hooks: onSuccess with the parsed response,
 * onCancel, or onError. The hooks do nothing here; callers override them, as ShareHandler does to
 * untick its Twitter box.
 */
package com.heyzap.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager.OnActivityResultListener;

import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.activity.TwitterLoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterLogin implements OnActivityResultListener {
    public static final int REQUEST_TWITTER_LOGIN = 7923;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_CANCEL = 2;
    public static final int RESULT_SUCCESS = Activity.RESULT_OK;

    
    private Activity context;
    
    public TwitterLogin(HeyzapActivity context) {
        this.context = context;
        // Registering with the activity is what routes REQUEST_TWITTER_LOGIN results back to this
        // object.
        context.registerActivityResultReceiver(this);
    }
    
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored but still reported as handled.
        if (requestCode != REQUEST_TWITTER_LOGIN)
            return true;
        
        Bundle extras = null;
        JSONObject response = null;
        Throwable err = null;
        
        if (data != null) {
            extras = data.getExtras();
        }
        
        if (extras != null) {
            if (extras.containsKey("response")) {
                try {
                    // Malformed response JSON is only logged, so onSuccess can receive null. It
                    // also gets null when the extras carry no response.
                    response = new JSONObject(extras.getString("response"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            if (extras.containsKey("error")) {
                // The error extra must hold a Throwable; without that extra, onError receives
                // null.
                err = (Throwable) extras.get("error");
            }
        }
        
        switch (resultCode) {
        // The platform's own cancel code counts as a cancel. Any code other than these reaches
        // onError with a generic exception.
        case RESULT_SUCCESS:
            onSuccess(response);
            break;
            
            
        case Activity.RESULT_CANCELED:
        case RESULT_CANCEL:
            onCancel();
            break;
            
            
        case RESULT_ERROR:
            onError(err);
            break;
            
        default:
            onError(new RuntimeException("Unknown result code"));
            break;
        }
        
        return true;
    }
    
    public void show() {
        context.startActivityForResult(new Intent(context, TwitterLoginActivity.class), REQUEST_TWITTER_LOGIN);
    }
    
    public void onSuccess(JSONObject response) {
    }
    
    public void onCancel() {
    }
    
    public void onError(Throwable error) {
    }
}
