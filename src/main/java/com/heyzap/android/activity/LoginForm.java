/*
 * Login form screen: onLoginSubmit posts the phone number, the typed username or email, and the
 * password to the login endpoint, and the response handler passes the reply to
 * onLoginComplete(JSONObject). On status 200 it stores the user, returns LOGIN_SUCCESS to the
 * caller and finishes; otherwise it shows the server's message and stays open.
 */
package com.heyzap.android.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ContactCache;

import org.json.JSONObject;

public class LoginForm extends HeyzapActivity {
	/**
	 * Same value as LoginSignupSplash.USER_LOGGED_IN, so the splash recognises this result as a
	 * completed login.
	 */
	public static final int LOGIN_SUCCESS = LoginSignupSplash.USER_LOGGED_IN;
	
    @Override
    public int getMenuOptions(){
    	// Adds only the forgotten-password item, since the base returns 0.
    	return super.getMenuOptions() | MENU_FORGOTTEN_PASSWORD;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_form);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Header bar without logo navigation first, then the title bar, which is inserted below
        // it.
        this.showHeaderBar(false);
        showTitleBar("Log In");
	}

	public void forgottenPassword(View view) {
    	onForgottenPassword();
    }
	
	/**
	 * Separate from the inherited onLoginComplete(int, int) hook; this handles the server reply.
	 * Any exception, such as a missing status or message key, is swallowed and leaves the form
	 * open with no toast.
	 */
	public void onLoginComplete(JSONObject json) {
		try {
			if (json.getInt("status") == 200) {
				Analytics.event("login-success");
				CurrentUser.setFromJson(json);
				Toast.makeText(this, "Logged in!",
						Toast.LENGTH_LONG).show();
				setResult(LOGIN_SUCCESS);
				finish();
			} else {
				Analytics.event("login-failed");
				Toast.makeText(this, "Login error!\n" + json.getString("message"),
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			
		}
	}
	
	public void onLoginSubmit(View view) throws Exception {
		EditText username = (EditText) findViewById(R.id.usernameOrEmail);
		EditText password = (EditText) findViewById(R.id.password);
		HeyzapRequestParams requestParams = new HeyzapRequestParams();
	    requestParams.put("phone_number", ContactCache.getPhoneNumber());
	    requestParams.put("username_or_email", username.getText().toString());
	    requestParams.put("password", password.getText().toString());
	    HeyzapResponseHandler callback = new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				LoginForm.this.onLoginComplete(json);
			}
	    };
	    HeyzapRestClient.post(this, "login", requestParams, callback.setLoadingText(this, "Logging in..."));
	}
}
