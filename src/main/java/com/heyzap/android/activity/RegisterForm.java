/*
 * Sign-up screen. It collects a username, an email prefilled from ContactCache, a password and an
 * optional profile image, then posts them to "register". The image comes from the locally stored
 * profile icon or from a gallery pick through onActivityResult. userIcon holds the full bitmap
 * that onRegisterSubmit uploads, while the view shows a 100x100 thumbnail. A status-200 response
 * stores the user, may open AddFriendsOptions, autofollows contacts, sets SIGNUP_SUCCESS and
 * finishes. Any other status shows the server's message.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.ImageUtils;

import org.json.JSONObject;

public class RegisterForm extends HeyzapActivity {
	/**
	 * Request code for the gallery pick, matched in onActivityResult.
	 */
	final static int ReqCodePickImage = 2;
	/**
	 * Result code returned to the caller when registration succeeds.
	 */
	final static int SIGNUP_SUCCESS = 1;

	ImageView userIconView;
	Bitmap userIcon;
	/**
	 * Read from the launch extras; when true, the add-friends screen is not opened after sign-up.
	 */
	private boolean skipAddFriends = false;

	private void flipTextToChangeImage() {

		TextView t = (TextView) findViewById(R.id.user_icon_text);
		t.setText("Update image");

	}

	private void setIcon() {
		// ACTION_PICK on external image storage lets the user choose an existing photo.
		Intent imgActivity = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(imgActivity, ReqCodePickImage);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and other request codes leave the current icon unchanged; an unreadable
		// image also returns early.
		if (requestCode == ReqCodePickImage && resultCode == RESULT_OK) {
			Bitmap bmp = ImageUtils.getFromIntent(RegisterForm.this, data);
			if (bmp == null){
				return;
			}
			// The thumbnail is only for display; the full bitmap is what gets uploaded.
			Bitmap thumb = ImageUtils.makeThumbnail(bmp, 100, 100);
			userIconView.setImageBitmap(thumb);
			userIcon = bmp;
			flipTextToChangeImage();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.register_form);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			skipAddFriends = extras.getBoolean("skipAddFriends", false);
		}
		
		this.showHeaderBar(false);
		this.showTitleBar("Sign Up");
		Analytics.event("registration-begin");
		
		userIcon = null;
		// Only records whether a contact-derived icon exists for unregistered users; the bitmap is
		// fetched again below for actual use.
		if (!CurrentUser.isRegistered()) {
			Bitmap bmp = CurrentUser.getLocalProfileIcon();
			if (bmp == null) {
				Analytics.event("user-icon-failed-from-contacts");
			} else {
				Analytics.event("user-icon-success-from-contacts");
			}
		}
		
		EditText t = (EditText)findViewById(R.id.email);
		t.setText(ContactCache.getEmailAddress());
		
		userIconView = (ImageView) findViewById(R.id.user_icon);
		final RegisterForm activity = this;
		View icon_select = findViewById(R.id.user_icon_select);
		icon_select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.setIcon();
			}
		});
		
		
		Window window = activity.getWindow();
		// Keeps the keyboard hidden when the form first opens.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				
		// Prefills the icon from the local profile image, if there is one, so the user need not
		// pick one.
		Bitmap bmp = CurrentUser.getLocalProfileIcon();
		if (bmp != null) {
			Bitmap thumb = ImageUtils.makeThumbnail(bmp, 100, 100);
			userIconView.setImageBitmap(thumb);
			userIcon = bmp;
			flipTextToChangeImage();
		}
	}

	public void onRegisterComplete(JSONObject response) {
		try {
			// Only status 200 counts as success; any other status shows the server's "message"
			// text in a toast.
			if (response.getInt("status") == 200) {
				Analytics.event("registration-success");
				Analytics.event("registration-new-non-facebook-user");
				CurrentUser.setFromJson(response);
				Toast.makeText(RegisterForm.this, "Logged in!",
						Toast.LENGTH_LONG).show();
				// AddFriendsOptions is started with "interrupt" set before this activity finishes,
				// unless skipAddFriends was passed.
				if(!this.skipAddFriends){
					Intent intent = new Intent(this, AddFriendsOptions.class);
					intent.putExtra("interrupt", true);
					this.startActivity(intent);
				}
				
				ContactCache.autofollow(this);
				// SIGNUP_SUCCESS is set before finish, so the launching activity receives it as
				// the result.
				this.setResult(SIGNUP_SUCCESS);
				finish();
			} else {
				Analytics.event("registration-failure");
				Toast.makeText(RegisterForm.this,
						"Sign up error!\n" + response.getString("message"),
						Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			
		}
	}

	public void onRegisterSubmit(View v) throws Exception {
		HeyzapRequestParams p = new HeyzapRequestParams();

		p.put("phone_number", ContactCache.getPhoneNumber());

		p.put("username", ((EditText) findViewById(R.id.username)).getText()
				.toString());
		p.put("email", ((EditText) findViewById(R.id.email)).getText()
				.toString());
		p.put("password", ((EditText) findViewById(R.id.password)).getText()
				.toString());

		// An image is sent only if one was chosen or prefilled, and it is also stored locally as
		// the profile icon.
		if (userIcon != null) {
			p.put("image_data", ImageUtils.serialize(userIcon));
			// For browsing convenience, this is also caching the image
			// locally.
			CurrentUser.setLocalProfileIcon(userIcon);
		}

		p.put("referrer", CurrentUser.getReferrer());
		p.put("android_version", Build.VERSION.RELEASE);

		// The loading text stays up during the request; its success handler passes the parsed
		// response to onRegisterComplete.
		HeyzapRestClient.post(this, "register", p,
				(new HeyzapResponseHandler() {
					@Override
					public void onSuccess(JSONObject data) {
						onRegisterComplete(data);

					}
				}).setLoadingText(this, "Creating your account..."));
	}
}
