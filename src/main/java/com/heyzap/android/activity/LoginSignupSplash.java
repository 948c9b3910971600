/*
 * Login and signup entry screen launched by HeyzapActivity.login. It shows the caller's
 * call-to-action text and offers three routes: LoginForm, RegisterForm and a Facebook button. A
 * successful form result or Facebook callback decides the code returned to the caller,
 * USER_LOGGED_IN for an existing account and NEW_USER for a new one, and then the screen finishes.
 * When opened with from_initial_load it adds a skip button and logs extra analytics events;
 * skipping or pressing back then stores skip_login_prompt.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.R;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.android.view.ActionBarView;

public class LoginSignupSplash extends HeyzapActivity {
	
	public static final int USER_LOGGED_IN = 1;
	public static final int NEW_USER = 2;
	
	/**
	 * Same value as USER_SESSION_REQUEST, so the inherited onActivityResult also runs
	 * loginFinished on this screen when LoginForm returns.
	 */
	private static final int StandardLoginRequest = USER_SESSION_REQUEST;
	private static final int RegisterRequest = 21;
	Bitmap userIcon;
	ImageView userIconView;
	FacebookLogin facebookLogin;

	boolean postViral = false;
	boolean fromInitialLoad = false;
	
	@Override
	public int getMenuOptions(){
		return super.getMenuOptions() | MENU_FORGOTTEN_PASSWORD;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Super runs first so listeners and login hooks see the result. Any result other than the
        // two successful cases, including a cancelled LoginForm or RegisterForm, is handed to the
        // Facebook callback.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == StandardLoginRequest && resultCode == USER_LOGGED_IN) {
        	setResult(USER_LOGGED_IN);
        	if (fromInitialLoad) Analytics.event("on-load-login-splash-logged-in");
        	finish();
        } else if (requestCode == RegisterRequest && resultCode == USER_LOGGED_IN) {
        	// A successful registration is reported to the caller as NEW_USER, not as the
        	// USER_LOGGED_IN the form returned.
        	setResult(NEW_USER);
        	if (fromInitialLoad) Analytics.event("on-load-login-splash-registered");
        	finish();
        } else {
            facebookLogin.authorizeCallback(requestCode, resultCode, data);
        }
    }

	@Override
	public void onBackPressed() {
		// Only the initial-load prompt is remembered as dismissed; a back press during an ordinary
		// login request stores nothing.
		if (fromInitialLoad) {
			Analytics.event("on-load-login-splash-back-pressed");
			new PrefsUtils.AsyncEditor() {
				@Override
				public void edit(SharedPreferences.Editor editor) {
					editor.putBoolean("skip_login_prompt", true);
				}
			}.commit();
		}
		super.onBackPressed();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.event("registration-begin");
        setContentView(R.layout.login_signup_splash);
        showHeaderBar();
        userIcon = null;
        
        // Extras are expected here: both login methods in HeyzapActivity put cta, so they are
        // present when launched through them.
        Bundle extras = getIntent().getExtras();
		String cta = extras.getString("cta");
		
		if (extras.containsKey("postViral")) {
			postViral = extras.getBoolean("postViral");
		} else postViral = false;
		
		// The skip button goes into the action bar made by showHeaderBar above, so that call must
		// stay before this block.
		if (extras.containsKey("from_initial_load") && extras.getBoolean("from_initial_load")) {
			this.fromInitialLoad = true;
			ActionBarView actionBar = getActionBarView();
			LinearLayout buttonView = (LinearLayout) getLayoutInflater().inflate(R.layout.action_skip_button, null);
			Button button = (Button) buttonView.findViewById(R.id.skip);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					skip(v);
				}
			});
			actionBar.addView(buttonView);
		}
		
		TextView ctaView = (TextView) this.findViewById(R.id.cta);
		ctaView.setText(cta);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        facebookLogin = new FacebookLogin(this) {
			@Override
			public void onClick() {
				Analytics.event("registration-facebook-begin");
				if (fromInitialLoad) Analytics.event("on-load-login-splash-facebook-cliked");
			}

			@Override
			public void onError() {
				Analytics.event("registration-facebook-error");
			}

			@Override
			public void onFacebookLogin(boolean registration) {
				Analytics.event("registration-facebook-success");
				if (registration) {
					LoginSignupSplash.this.setResult(NEW_USER);
					if (fromInitialLoad) Analytics.event("on-load-login-splash-registered");
				} else {
					LoginSignupSplash.this.setResult(USER_LOGGED_IN);
					if (fromInitialLoad) Analytics.event("on-load-login-splash-logged-in");
				}
				LoginSignupSplash.this.finish();
			}
		};
        
		// Runs setup in new thread so UI will not block
		new Thread(new Runnable() {
			@Override
			public void run() {
				facebookLogin.addParams("phone_number",
						ContactCache.getPhoneNumber());
				facebookLogin.addParams("email",
						ContactCache.getEmailAddress());
				facebookLogin.setupFacebookButton(R.id.facebookRegisterButton);
			}
		}).start();
		
		// postViral also reaches RegisterForm as skipAddFriends in onDoRegister, so both signup
		// routes get the same setting.
		if (postViral) facebookLogin.setSkipAddFriends();
    }
	
	@Override
	public void onDestroy() {
		// Releases the Facebook helper created in onCreate before the base teardown.
		facebookLogin.destroy();
		super.onDestroy();
	}

	public void onDoLogin(View view) {
		Analytics.event("registration-do-login");
		Intent i = new Intent(this, LoginForm.class);
		// The result returns on StandardLoginRequest and is matched in onActivityResult.
		startActivityForResult(i, StandardLoginRequest);
		if (fromInitialLoad) Analytics.event("on-load-login-splash-login-clicked");
	}
	
	public void onDoRegister(View view) {
		Analytics.event("registration-do-register");
		Intent i = new Intent(this, RegisterForm.class);
		i.putExtra("skipAddFriends", postViral);
		startActivityForResult(i, RegisterRequest);
		if (fromInitialLoad) Analytics.event("on-load-login-splash-register-clicked");
	}
	
	/**
	 * Bound to the skip button added in onCreate; it stores the skip flag through an asynchronous
	 * editor and closes without setting a result.
	 */
	public void skip(View v) {
		Logger.debug("clicked skip");
		Analytics.event("on-load-login-splash-skipped");
		new PrefsUtils.AsyncEditor() {
			@Override
			public void edit(SharedPreferences.Editor editor) {
				editor.putBoolean("skip_login_prompt", true);
			}
		}.commit();
		finish();
	}
}
