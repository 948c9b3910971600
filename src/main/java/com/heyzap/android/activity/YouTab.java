/*
 * Shows the current user's profile tab, switching between a logged-in profile view and a
 * signed-out view that offers login, registration and Facebook sign-in. A static listener is
 * registered with CurrentUser once per class load; it holds a weak reference to the latest tab and
 * redraws that tab on the UI thread when the user changes. init inflates both layouts into one
 * parent and updateScreen toggles their visibility, so init must run before any updateScreen call.
 * Profile data is fetched again on resume when it is over five minutes old or marked dirty. A
 * newly picked icon is uploaded, and the returned user data replaces the current user.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.R;
import com.heyzap.android.feedlette.ConversationFeedlette;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.ImageUtils;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class YouTab extends UserDetails {

	/**
	 * Request codes that onActivityResult routes on; ADD_FRIENDS_LOGIN is handled in
	 * onLoginComplete instead.
	 */
	private final static int ADD_FRIENDS_LOGIN = 41;
	private final static int LOGIN_RESULT = 20;
	private final static int REGISTER_RESULT = 21;
	private final static int IMAGE_CHOSEN_RESULT = 2;

	/**
	 * Static, so the static block registers it exactly once; its weak reference lets a destroyed
	 * tab be garbage-collected.
	 */
	private static UserChangedListener userChangedListener = new UserChangedListener();

	private FacebookLogin facebookLogin;

	private View loggedInView;
	private View loggedOutView;
	private Time lastRefresh;
	
	private static class UserChangedListener extends CurrentUser.UserChangedListener {

		WeakReference<YouTab> currentYouTabRef;
		
		@Override
		public void onUserChanged(User oldUser) {

			// The reference stays null until init has run at least once.
			if(currentYouTabRef != null) {
				final YouTab currentYouTab = currentYouTabRef.get();
				if(currentYouTab != null) {
					currentYouTab.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							currentYouTab.updateScreen();
							currentYouTab.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

						}
						
					});
				}
			}


		}

		public void setActivity(YouTab yt) {
			this.currentYouTabRef = new WeakReference<YouTab>(yt);
		}

	}

	static {
		CurrentUser.registerUserChangedListener(userChangedListener);
	}

	/**
	 * lastRefresh is stamped before the request is sent, so even a failed request delays the next
	 * automatic refresh by five minutes.
	 */
	private void refreshYouFromServer() {

		lastRefresh.setToNow();
		HeyzapRestClient.get(this, "get_user_data",
				new HeyzapResponseHandler() {

					@Override
					public void onSuccess(JSONObject jsonObject) {

						CurrentUser.setFromJson(jsonObject);

					}

				});

	}
	
	@Override
	public int getMenuOptions() {

		// Menu options form a bitmask: & ~flag hides an item and | flag shows it.
		int menuItems = super.getMenuOptions();

		// hide these menu items
		menuItems = menuItems & (~MENU_UNFOLLOW);

		menuItems = menuItems & (~MENU_REPORT_USER);

		if (CurrentUser.isRegistered()) {
			
			menuItems = menuItems | MENU_LOGOUT | MENU_REFRESH;
		} else {

			menuItems = menuItems | MENU_FORGOTTEN_PASSWORD;
		}
		
		// always show these menu items
		menuItems = menuItems | MENU_USER_PREFS;

		menuItems = menuItems | MENU_SEND_FEEDBACK;

		return menuItems;
	}

	@Override
	protected void init() {

		if (CurrentUser.isRegistered()) {
			CurrentUser.setLocalProfileIcon(null);
		}

		// Must exist before updateScreen, which calls setToNow on it.
		lastRefresh = new Time();

		user = CurrentUser.get();

		int layout = (user == null ? R.layout.logged_out_tab_view
				: R.layout.user_details);
		this.setContentView(layout);

		// Both views live under one parent, so a change of login state needs only a visibility
		// switch, not a new inflation.
		LinearLayout parent = new LinearLayout(this);

		loggedOutView = this.getLayoutInflater().inflate(
				R.layout.logged_out_tab_view, null);
		loggedInView = this.getLayoutInflater().inflate(
				R.layout.user_details, null);

		parent.addView(loggedOutView);
		parent.addView(loggedInView);

		this.setContentView(parent);

		// Points the shared listener at this instance, replacing any earlier tab.
		userChangedListener.setActivity(this);

		updateScreen();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == LOGIN_RESULT && resultCode == LoginForm.LOGIN_SUCCESS) {
			updateScreen();
			
		} else if (requestCode == REGISTER_RESULT && resultCode == RegisterForm.SIGNUP_SUCCESS) {
			updateScreen();
		} else if (requestCode == IMAGE_CHOSEN_RESULT) {
			// image chosen
			if (resultCode == RESULT_OK) {

				// The thumbnail is shown at once, before the upload finishes.
				Bitmap icon = ImageUtils.getFromIntent(this, data);

				Bitmap icon_small = ImageUtils.makeThumbnail(icon, 100, 100);
				((SmartImageView) findViewById(R.id.current_user_icon)).setImageDrawable(new BitmapDrawable(icon_small));

				// The old icon URL is evicted so the cached previous image is not shown after the
				// upload.
				if (CurrentUser.isRegistered()) {
					// evict old uploaded image out of image cache
					WebImage.removeFromCache(CurrentUser.get().getIconUrl());
				}

				if (icon != null) {
					HeyzapRequestParams hrp = new HeyzapRequestParams();
					// The full-size bitmap is serialized for upload, not the 100x100 thumbnail.
					hrp.put("image_data", ImageUtils.serialize(icon));

					HeyzapRestClient.post(this, "upload_image", hrp,
							new HeyzapResponseHandler() {
								@Override
								public void onSuccess(JSONObject jsonObject) {
									CurrentUser.setFromJson(jsonObject);
								}
							});
				}
			}
		} else {
			// Any other request code goes to the Facebook flow, which exists only if updateScreen
			// built it for the signed-out view.
			if(facebookLogin != null) {
				facebookLogin.authorizeCallback(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onAddFriends(View view) {
		if (CurrentUser.isRegistered()) {
			super.onAddFriends(view);
		} else {
			Analytics.event("friends-tab-add-friends-clicked");
			login(ADD_FRIENDS_LOGIN, "Sign in to find your friends!", true);
		}
	}

	@Override
	public void onDestroy() {
		if(facebookLogin != null) {
			facebookLogin.destroy();
		}
		super.onDestroy();
	}

	public void onDoLogin(View view) {

		Analytics.event("registration-do-login");
		startActivityForResult(new Intent(this, LoginForm.class), LOGIN_RESULT);

	}

	public void onDoRegister(View view) {

		Analytics.event("registration-do-register");
		startActivityForResult(new Intent(this, RegisterForm.class),
				REGISTER_RESULT);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// ignore back key
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is reported as unhandled and super is skipped, so this activity's default back
			// handling never runs.
			return false;
		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onLoggedInUserChange() {
		Logger.log("hide on login");
	}

	@Override
	public void onLoginComplete(int requestCode, int resultCode) {

		// After a login started from Add Friends, this calls onAddFriends again, which now passes
		// the registered check.
		if (requestCode == ADD_FRIENDS_LOGIN) {
			onAddFriends(null);
			return;
		}

		Analytics.event("youtab-login-success");

	}

	@Override
	public void onLogoutComplete() {
		// Redraws for the signed-out state before the superclass finishes the logout.
		updateScreen();
		super.onLogoutComplete();
	}

	@Override
	public void onRefresh() {
		refreshYouFromServer();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		//reset action bar
		ActionBarView actionBar = (ActionBarView)getParent().findViewById(R.id.action_bar);
		// The action bar belongs to the parent activity, so it is cleared and rebuilt on every
		// resume to drop buttons left by other tabs.
		actionBar.clearActionButtons();
		actionBar.addNotificationsButton();
		
		actionBar.addActionButton(R.drawable.ic_add_friends, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddFriends();
			}
		});
		
		actionBar.addActionButton(R.drawable.ic_inbox, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInbox(v);
			}
		});

		// refresh data if we haven't in a while
		if (CurrentUser.isRegistered()
				&& (Utils.olderThanXMinutes(lastRefresh, 5) || CurrentUser
						.get().isDirty())) {
			// For example, a refresh three minutes ago with a clean user skips this, while one six
			// minutes ago triggers it.
			refreshYouFromServer();
		}
	}

	public void showAddFriends(View view) {
		startActivity(new Intent(this, AddFriendsOptions.class));
	}
	
	/**
	 * Does nothing for unregistered users; otherwise opens BasicFeed with the user's game
	 * conversations as the inbox.
	 */
	public void showInbox(View view) {
		if(CurrentUser.isRegistered()) {
			WebFeedViewParams params = new WebFeedViewParams();
			params.feedletteClass = ConversationFeedlette.class;
			params.endpoint = "get_conversations";
			params.streamObjectName = "conversations";
			params.emptyText = "You have no new messages";
			params.urlParams.put("for_username", user.getUsername());
			params.urlParams.put("stream_type", "game");
			
			Intent i = new Intent(this, BasicFeed.class);
			i.putExtra("title", "Inbox");
			i.putExtra("webFeedViewParams", params);
			startActivity(i);
		}
	}

	@Override
	protected void updateScreen() {
		
		// Every redraw counts as a refresh for the five-minute check in onResume.
		lastRefresh.setToNow();

		user = CurrentUser.get();

		// Exactly one of the two views is visible, chosen by whether a current user exists.
		loggedInView.setVisibility((user != null ? View.VISIBLE : View.GONE));
		loggedOutView
				.setVisibility((user == null ? View.VISIBLE : View.GONE));

		if (user != null) {
			// The superclass update runs only when logged in, because it fills the user details
			// layout.
			super.updateScreen();

			// show preferences row
			findViewById(R.id.prefs_row).setVisibility(View.VISIBLE);

			// Tapping the icon opens the gallery picker, and its result returns to
			// onActivityResult as IMAGE_CHOSEN_RESULT.
			findViewById(R.id.current_user_icon).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							// they clicked the icon!
							Intent pickIntent = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(pickIntent,
									IMAGE_CHOSEN_RESULT);
						}
					});

		} else {
			Analytics.event("youtab-not-loggedin");

			((TextView) findViewById(R.id.cta))
					.setText("Sign in to see your friends!");

			// A new FacebookLogin is created on each signed-out redraw; onActivityResult and
			// onDestroy act only on the latest one.
			facebookLogin = new FacebookLogin(this) {

				@Override
				public void onClick() {
					Analytics.event("youtab-registration-facebook-begin");
				}

				@Override
				public void onError() {
					Analytics.event("youtab-registration-facebook-error");

				}

				@Override
				public void onFacebookLogin(boolean isNewUser) {
					Analytics.event("youtab-registration-facebook-success");
					// Redraws so that a successful Facebook sign-in switches the tab to the
					// logged-in view.
					updateScreen();
				}
			};

			// The phone number and email from the contact cache are sent with the Facebook
			// registration.
			facebookLogin.addParams("phone_number",
					ContactCache.getPhoneNumber());
			facebookLogin
					.addParams("email", ContactCache.getEmailAddress());

			facebookLogin.setupFacebookButton(R.id.facebookRegisterButton);

		}
		
		//update action bar
		if (actionBarView != null) {
			actionBarView.updateNotifications();
			actionBarView.addNotificationsButton();
		}
	

	}

}
