/*
 * Hosts the main four-tab screen. If the user is not registered and has not chosen to skip the
 * prompt, onCreate first starts a login splash, then builds the tabs, styles their indicators,
 * creates an ApplicationUpdater and fetches notifications. onResume registers the action bar that
 * child tabs such as DiscoverTab use and remembers any "packageName" extra. A back press launches
 * that package before finishing. onStart runs InitializationManager.load and opens a Flurry
 * session that onStop closes.
 */
package com.heyzap.android.activity;

import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.flurry.android.FlurryAgent;
import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ApplicationUpdater;
import com.heyzap.android.util.InitializationManager;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.TabIndicatorView;

/** Tab Factory**/
public class CheckinHub extends TabActivity {

	/**
	 * Created in onCreate and released in onDestroy.
	 */
	private ApplicationUpdater updater;
	/**
	 * Set from the "packageName" extra in onResume, used and cleared on a back press.
	 */
	private String currentGamePackage;

	
	/**
	 * Builds the custom indicator view and the child activity intent for one tab; the tag names
	 * the tab within the TabHost.
	 */
	private void addTab(TabHost tabHost, String tag, int iconSrc, int iconSelectedSrc, String label, Class<?> targetActivity) {
		
		TabIndicatorView tiv = new TabIndicatorView(tabHost.getContext(),
				label, iconSrc, iconSelectedSrc);
		
		Intent i = new Intent(this, targetActivity);
		
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tiv).setContent(i));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);  

		/** Show signup splash if not logged in **/
		if (!CurrentUser.isRegistered() && !PrefsUtils.getPrefs().getBoolean("skip_login_prompt", false)) {
			// The splash is started, but setup continues, so the tabs are built underneath it.
			Intent intent = new Intent(this, LoginSignupSplash.class);
			intent.putExtra("cta", "Sign up to Heyzap!");
			intent.putExtra("from_initial_load", true);
			
			Analytics.event("on-load-login-splash-shown");
			
			startActivity(intent);
		}
		
		/** Register tab names and initialize them */
		setContentView(R.layout.checkin_hub);
		TabHost tabHost = getTabHost();
		
		// The order of addTab calls fixes the tab order; the first tab added becomes the tab shown
		// at start.
		addTab(tabHost, "friends_tab", R.drawable.tab_activity, R.drawable.tab_activity_sel, "Activity", FriendsTab.class);		
		addTab(tabHost, "games_tab", R.drawable.tab_games, R.drawable.tab_games_sel, "Games", GameTab.class);		
		addTab(tabHost, "discover_tab", R.drawable.tab_discover, R.drawable.tab_discover_sel, "Discover", DiscoverTab.class);		
		addTab(tabHost, "you_tab", R.drawable.tab_you, R.drawable.tab_you_sel, "You", YouTab.class);				
		
		
		

        TabWidget tabWidget = tabHost.getTabWidget();
        
        // Runs after all four tabs are added, so each indicator child gets the tab_indicator
        // background.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View curView = tabWidget.getChildAt(i);
            curView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator));
        }
        
        updater = new ApplicationUpdater(this);
        
        ActionBarView.fetchNotifications();
        
        SearchManager searchManager = ((SearchManager)getSystemService(Context.SEARCH_SERVICE));
        
        // Resets the soft input mode whenever the system search dialog closes.
        searchManager.setOnDismissListener(new SearchManager.OnDismissListener() {
			public void onDismiss() {
				Logger.log("dismissing");
				getWindow().setSoftInputMode(
					    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
					    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);		
			}      		
        });
        
	}
	
	@Override
	public void onDestroy() {
		updater.destroy();
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Cleared after launching, so a repeated back press does not launch the game again;
			// finish() runs in both cases.
			if (currentGamePackage != null) {
				com.heyzap.android.model.Package packageObject = new com.heyzap.android.model.Package(currentGamePackage);
				packageObject.launch(this);
				currentGamePackage = null;				
			}

			finish();
		}

		return super.onKeyDown(keyCode, keyEvent);
	}


	public void doTwitterBadgeShare() {
				Logger.log("do tw share");
				
	}
	

	public void doFacebookBadgeShare() {
		Logger.log("do fb share");
	}	

	@Override
	public void onStart() {

		super.onStart();
		
		// Runs on every start, before the Flurry session is posted.
		InitializationManager.load();

		HeyzapApplication.postAsync(new Runnable () {

			public void run() {
				//Log basic information
		        FlurryAgent.setCaptureUncaughtExceptions(false);
		        FlurryAgent.setLogEnabled(false);
		        FlurryAgent.onStartSession(CheckinHub.this, "YOUR_FLURRY_API_KEY");		
			}			
		});
	}

	@Override
	public void onStop()
	{	
		super.onStop();
		HeyzapApplication.postAsync(new Runnable() {
			public void run() {
				FlurryAgent.onEndSession(CheckinHub.this);				
			}			
		});
	}
	
	public void onLogoClick(View v) {
	}
	
	
	public void gotoNotifications(View v) {
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
		
		// Registered on each resume; DiscoverTab reaches the same bar through
		// getParent().findViewById(R.id.action_bar).
		ActionBarView.setVisibleActionBarView((ActionBarView) findViewById(R.id.action_bar));
		
		Bundle extras = getIntent().getExtras();
		
		//Reset keyboard
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// getString returns null when the key is missing, so intent extras without "packageName"
		// clear the remembered package.
		if (extras != null) {
			currentGamePackage  = extras.getString("packageName");
		}
	}
}
