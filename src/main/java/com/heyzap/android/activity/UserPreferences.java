/*
 * Shows the account settings screen from a preference resource, removing the account-only sections
 * for unregistered users and adding one checkbox per auto-checkin package for registered ones.
 * Clicks on the private-account box and edits to the display name are posted to the server; the
 * reply either reloads the local user or reverts the box. A shared-preferences listener,
 * registered in onCreate and removed in onDestroy, reacts to each saved change by passing the
 * popup flag to the background service, refreshing notification types and logging an analytics
 * event. The admin category is removed at creation and added back only when a context menu opens
 * on the list.
 */
package com.heyzap.android.activity;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.Toast;

import com.heyzap.android.HeyzapNotification;
import com.heyzap.android.HeyzapService;
import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Package;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.CheckinManager;
import com.heyzap.android.util.Logger;

import java.util.List;

import org.json.JSONObject;

public class UserPreferences extends PreferenceActivity {

	/**
	 * Key of the preference whose change is forwarded to the service; the listener compares saved
	 * keys against it with equals.
	 */
	public static String KEY_POPUP_ENABLED = "popup_enabled";
	private OnSharedPreferenceChangeListener spChanged;
	private PreferenceCategory adminPane;
	/**
	 * Set only when the user is registered at creation and null otherwise, which is why the
	 * display-name fallback checks it.
	 */
	private CurrentUser user;

	/**
	 * Posts the new name and reloads the current user on both success and failure, so the local
	 * copy follows whatever the server kept; a failure also shows a toast.
	 */
	private void onDisplayNameChanged(String newValue) {

		HeyzapRequestParams hzrp = new HeyzapRequestParams("new_display_name",
				newValue);
		HeyzapRestClient.post(this, "set_user_display_name", hzrp,
				new HeyzapResponseHandler() {

					@Override
					public void onFailure(Throwable e) {
						Toast.makeText(UserPreferences.this,
								"Your display name could not be set.",
								Toast.LENGTH_SHORT).show();
						CurrentUser.load();
					}
					
					@Override
					public void onSuccess(JSONObject jsonObject) {
						CurrentUser.load();
					}
					
				}.setLoadingText(this, "Updating status..."));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.layout.user_preferences);

		// These defaults describe an unregistered user: both sharing boxes marked as lacking a
		// connection and the account public.
		boolean facebookNotConnected = true;
		boolean twitterNotConnected = true;
		boolean privateAccount = false;
		final CheckBoxPreference privateAccountPref = (CheckBoxPreference) findPreference("private_account");
		final CheckBoxPreference facebookPref = (CheckBoxPreference) findPreference("share_badge_facebook");
		final CheckBoxPreference twitterPref = (CheckBoxPreference) findPreference("share_badge_twitter");

		if (CurrentUser.isRegistered()) {
			user = CurrentUser.get();
			facebookNotConnected = !user.isFacebookConnected();
			twitterNotConnected = !user.isTwitterConnected();
			user.getDisplayName();
			privateAccount = user.isPrivate();
			// Runs only for registered users, because the auto-checkin screen it fills is removed
			// for everyone else.
			populateAutoCheckinSettings();
		} else {
			// user not yet registered
			getPreferenceScreen().removePreference(
					findPreference("privacy_prefs"));
			getPreferenceScreen().removePreference(
					findPreference("sharing_prefs"));
			getPreferenceScreen().removePreference(
					findPreference("displayname_text"));
			getPreferenceScreen().removePreference(
					findPreference("auto_checkin_prefs_screen"));
		}

		privateAccountPref.setChecked(privateAccount);
		// isChecked is read after the click has already toggled the box, so isPrivate is the
		// requested new state; for example, checking an unchecked box posts private=true.
		privateAccountPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				if (privateAccountPref == preference) {
					final boolean isPrivate = privateAccountPref.isChecked();
					Logger.log(isPrivate);
					HeyzapRequestParams hzrp = new HeyzapRequestParams(
							"private", String.valueOf(isPrivate));
					HeyzapRestClient.post(UserPreferences.this, "private", hzrp,
							new HeyzapResponseHandler() {

								@Override
								public void onSuccess(JSONObject jsonObject) {
									user.setIsPrivate(isPrivate);
								}

								@Override
								public void onFailure(Throwable e) {
									// failed; revert our check
									// Restores the state the box had before the click that failed.
									privateAccountPref
											.setChecked(isPrivate ? false
													: true);
								}

							}.setLoadingText(UserPreferences.this,
							        "Updating status..."));
				}

				// Returning true reports the click as handled.
				return true;
			}

		});

		// Each flag is true when the account lacks that connection.
		facebookPref.setShouldDisableView(facebookNotConnected);

		twitterPref.setShouldDisableView(twitterNotConnected);

		adminPane = (PreferenceCategory) findPreference("admin_pane");

		// The category is kept in adminPane so onCreateContextMenu can add it back later.
		getPreferenceScreen().removePreference(adminPane);

		// A long press on the list opens a context menu, and that is the only path that re-adds
		// the admin pane.
		registerForContextMenu(getListView());

		spChanged = new OnSharedPreferenceChangeListener() {

			public void onSharedPreferenceChanged(
					final SharedPreferences sharedPreferences, final String key) {
				// Binds to the service only long enough to pass the new flag, then unbinds inside
				// the connection callback; a missing value counts as enabled.
				if (key.equals(KEY_POPUP_ENABLED)) {
					Intent intent = new Intent();
					intent.setAction("com.heyzap.android.HeyzapService");
					bindService(new Intent(UserPreferences.this,
							HeyzapService.class), new ServiceConnection() {

						public void onServiceConnected(
								ComponentName className, IBinder binder) {
							((HeyzapService.ProcessWatcherBinder) binder)
									.setGamePopupEnabled(sharedPreferences
											.getBoolean(key, true));
							unbindService(this);
						}

						public void onServiceDisconnected(ComponentName className) {
						}

					}, Service.BIND_AUTO_CREATE);
				}
				if (key.contains("notify")) {
					HeyzapNotification.updateActiveNotificationTypes();
				}
				
				// Every key except the display name is read with getBoolean, which would throw
				// ClassCastException on that string value.
				if(!key.equals("displayname_text")) {
				Analytics.event("preference-changed-" + key + "-"
						+ sharedPreferences.getBoolean(key, false));
				}

				if (key.equals("displayname_text")) {
					// If nothing is stored, falls back to the current name, or to an empty string
					// when there is no user.
					onDisplayNameChanged(sharedPreferences
							.getString(
									key,
									user != null ? user.getDisplayName()
											: ""));
				}
			}

		};

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		sp.registerOnSharedPreferenceChangeListener(spChanged);

	}

	@Override
	public void onDestroy() {
		// The default SharedPreferences outlives this activity, so the listener must be removed
		// here or it would keep firing into a destroyed screen.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(spChanged);
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Restores the admin category that onCreate removed.
		getPreferenceScreen().addPreference(adminPane);

	}
	
	/**
	 * Builds one checked checkbox per package currently set for auto checkin, keyed by package
	 * name. When there are none, the entry to the whole screen is disabled instead.
	 */
	public void populateAutoCheckinSettings() {
		PreferenceCategory autoCheckinPrefCategory = (PreferenceCategory) findPreference("auto_checkin_prefs");
		OnPreferenceClickListener listener = new OnPreferenceClickListener() {
			
			// The box has already toggled when this runs, so checked means the package should be
			// added.
			public boolean onPreferenceClick(Preference pref) {
				if (pref instanceof CheckBoxPreference) {
					String packageName = pref.getKey();
					CheckBoxPreference box = (CheckBoxPreference) pref;
					if (box.isChecked()) {
						CheckinManager.instance().addAutoCheckinPackage(packageName);
					}
					else {
						CheckinManager.instance().removeAutoCheckinPackage(packageName);
					}
				}
				return true;
			}
		};
		List<Package> autoCheckinPackages = CheckinManager.instance().getAutoCheckinPackages();
		if (autoCheckinPackages.size() > 0) { 
			for (Package p : autoCheckinPackages) {
				CheckBoxPreference pref = new CheckBoxPreference(this);
				pref.setTitle(p.getName());
				pref.setChecked(true);
				// These boxes are not persisted, so toggling them writes nothing to
				// SharedPreferences and never reaches spChanged; CheckinManager holds the state.
				pref.setPersistent(false);
				pref.setKey(p.getPackageName());
				pref.setOnPreferenceClickListener(listener);
				autoCheckinPrefCategory.addPreference(pref);
			}
		}
		else {
			Preference autoCheckinPrefScreen = findPreference("auto_checkin_prefs_screen");
			autoCheckinPrefScreen.setEnabled(false);
		}
	}

}
