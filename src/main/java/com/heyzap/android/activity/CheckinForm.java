/*
 * Runs the check-in screen for one game. onCreate reads the launch extras, restores the toggle
 * states and builds a ShareHandler that posts a "checkin" request with the current comment text.
 * When the request completes, checkinComplete reads the reply, shows a CheckinCompleteDialog,
 * launches the game and finishes about a second later. A back press launches the game when fromSDK
 * is set. onStart and onStop open and close a Flurry session on HeyzapApplication's async poster.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.ShareHandler;
import com.heyzap.android.dialog.CheckinCompleteDialog;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.BadgeQueue;
import com.heyzap.android.util.CheckinManager;
import com.heyzap.android.util.PrefsUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckinForm extends HeyzapActivity {
	
	public static final int CHECKIN_SUCCESS = 1;
	public static final int CHECKIN_WAITING = 21;
	

	
	private EditText commentBox;
	CheckBox locationToggle;
	ShareHandler checkinHandler;
	private Game game;
	/**
	 * Defaults to true, so a launch without a "fromSDK" extra still makes the back key start the
	 * game.
	 */
	private boolean fromSDK = true;
	private boolean fromPrompt = false;
	/**
	 * Decides in checkinComplete whether the dialog is always shown (true) or only when there are
	 * rewards (false).
	 */
	private boolean notFromDetails = false;
	
	 
	HashMap<String, String> analyticsParams;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Analytics.eventWithUserState("checkin-form-shown");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin_form);
		
		showHeaderBar();
		setAllowDialogs(false);
		
		commentBox = (EditText) findViewById(R.id.checkin_message);
		CheckBox facebookToggle = (CheckBox) findViewById(R.id.facebook_toggle_button);
		CheckBox twitterToggle = (CheckBox) findViewById(R.id.twitter_toggle_button);
		locationToggle = (CheckBox) findViewById(R.id.location_toggle_button);
		CheckBox autoCheckinToggle = (CheckBox) findViewById(R.id.auto_checkin_toggle_button);

		// Restored from the "share-location-pref" preference, default false; checkin() writes the
		// box's state back to it.
		locationToggle.setChecked(PrefsUtils.getPrefs().getBoolean("share-location-pref", false));
		
		//Reset keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		Bundle extras = getIntent().getExtras();
		// Assumes the launching intent carries extras: with none, extras is null and this call
		// throws.
		game = extras.getParcelable("game");
		
		// Uses containsKey because getBoolean returns false for a missing key, which would
		// override the default of true.
		if (extras.containsKey("fromSDK"))
			fromSDK = extras.getBoolean("fromSDK");
		
		if (extras.getBoolean("fromPrompt"))
			fromPrompt = true;
		
		// getBoolean is false when the key is absent, so any launch without fromDetails=true
		// counts as not from details and relabels the button.
		if (!extras.getBoolean("fromDetails")) {
			notFromDetails = true;
			TextView play = (TextView) findViewById(R.id.play_and_checkin);
			play.setText("Check in");
		}
		
		
		//We may just have a package, not a game
		if (game == null)
			game = new Game(extras.getString("packageName"));
		
		String message = extras.getString("message");
		commentBox.setText(message);
		
		//Hide the autocheckin row when a message was passed in
		if (message != null)
			findViewById(R.id.auto_checkin_toggle_row).setVisibility(View.GONE);
		
		// Reads the comment box when the request is built, so the posted message is the text
		// present at submit time, not at creation.
		ShareHandler.ParamSetter paramSetter = new ShareHandler.ParamSetter() {

			@Override
			public void setParams(HeyzapRequestParams params) {
				params.put("message", commentBox.getText().toString());
			}
		};
		
		//Allow for customization after checkin has been completed
		checkinHandler = new ShareHandler(this, game, paramSetter, facebookToggle, twitterToggle, locationToggle, "checkin", "Checking in...") {			
			
			// Clears the comment box before handing the reply on, so the text is not left in the
			// form after a successful check-in.
			@Override
			public void onComplete(JSONObject response) {
				commentBox.setText("");
				checkinComplete(response);
			}
		};
		
		//Prepare the display
		((TextView) findViewById(R.id.game_title)).setText(game.getName());
		((SmartImageView) findViewById(R.id.game_icon)).setImage((game.getIcon()), R.drawable.games_tab_icon);	
		
		//Prepare auto-checkin
		autoCheckinToggle.setChecked(CheckinManager.instance().shouldAutoCheckin(game.getPackageName()));
		// Attached after setChecked above, so restoring the saved state does not itself add or
		// remove the package from the auto-checkin list.
		autoCheckinToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					CheckinManager.instance().addAutoCheckinPackage(game.getPackageName());
				else
					CheckinManager.instance().removeAutoCheckinPackage(game.getPackageName());
			}
		});	

	}

	/**
	 * Parses the check-in reply, then shows the completion dialog and launches the game. If
	 * "mayorship" is missing, the JSONException is caught and the tip is never read: isMayor stays
	 * false and the tip message and icon stay null. For example, {"mayorship":{"new_mayor":true}}
	 * gives isMayor true and no tip.
	 */
	private void checkinComplete(JSONObject response) {
		boolean isMayor = false;
		String tipMessage = null;
		String iconImage = null;
		try {
			isMayor = response.getJSONObject("mayorship").getBoolean("new_mayor");
		
			if (response.has("recent_tip")) {
				JSONObject tip = response.getJSONObject("recent_tip");
				tipMessage = tip.getString("message");
				iconImage = tip.getJSONObject("user").getString("picture");
			}			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		//If we are checking in from game launch, show dialog first, and then launch
		if (this.notFromDetails)
			new CheckinCompleteDialog(this, game, BadgeQueue.pullBadgesFromJSON(response), tipMessage, iconImage, true, isMayor).show();
		
		else
			new CheckinCompleteDialog(this, game, BadgeQueue.pullBadgesFromJSON(response), tipMessage, iconImage, true, isMayor).showIfRewards();
		// Runs right after the dialog is created, in both branches.
		game.launch(this);
		delayedFinish();
		
	}

	/**
	 * The location preference is committed asynchronously before submitting, so it is saved even
	 * if the check-in fails.
	 */
	public void checkin(View v) {
		PrefsUtils.asyncCommit(PrefsUtils.getPrefs().edit().putBoolean("share-location-pref", locationToggle.isChecked()));
		checkinHandler.submit();
	}

	/**
	 * Submits the same check-in as checkin() and leaves the auto-checkin list untouched; that list
	 * changes only through the checkbox listener.
	 */
	public void enableAutoCheckin(View v) {
		checkinHandler.submit();
	}

	public void toggleFacebook(View v) {
		((CheckBox) findViewById(R.id.facebook_toggle_button)).toggle();
	}

	public void toggleTwitter(View v) {
		((CheckBox) findViewById(R.id.twitter_toggle_button)).toggle();
	}

	public void toggleLocation(View v) {
		((CheckBox) findViewById(R.id.location_toggle_button)).toggle();
	}

	/**
	 * Toggling this box fires the listener set in onCreate, so it adds the game's package to the
	 * auto-checkin list or removes it.
	 */
	public void toggleAutoCheckin(View v) {
		((CheckBox) findViewById(R.id.auto_checkin_toggle_button)).toggle();
	}

	/**
	 * Posts finish() to the content view's queue with a 1000 ms delay, so it runs on the UI thread
	 * about a second after this returns.
	 */
	public void delayedFinish() {
		findViewById(android.R.id.content).postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

		if (keyCode == KeyEvent.KEYCODE_BACK && fromSDK) {
			// The package name is null when the Game was built from an intent without a
			// "packageName" extra.
			if (game.getPackageName() != null) { //Have a game, launch it
				com.heyzap.android.model.Package packageObject = new com.heyzap.android.model.Package(game.getPackageName());
				packageObject.launch(this);
				delayedFinish();
			}
			else {
				finish(); //Else, finish
			}
		}
		
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public void onLoginComplete(int requestCode, int resultCode) {
		// Only the request code is passed on; resultCode is not used.
		checkinHandler.onLoginComplete(requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	@Override
	public void onDestroy() {
		// The handler's dialogs are closed before the activity's own teardown.
		checkinHandler.destroyDialogs();
		super.onDestroy();
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		//Log basic information
		HeyzapApplication.postAsync(new Runnable () {	
			public void run() {
				FlurryAgent.setCaptureUncaughtExceptions(false);
				FlurryAgent.setLogEnabled(false);
				// Paired with onEndSession in onStop; both calls go through the same async poster.
				FlurryAgent.onStartSession(CheckinForm.this, "YOUR_FLURRY_API_KEY");	
			}			
		});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		HeyzapApplication.postAsync(new Runnable() {
			public void run() {
				FlurryAgent.onEndSession(CheckinForm.this);				
			}			
		});
	}

	/**
	 * CheckinHub reads "packageName" in onResume, so a back press in the hub relaunches this game.
	 */
	public void onExplore(View v) {
		Intent intent = new Intent(this, CheckinHub.class);
		intent.putExtra("packageName", game.getPackageName());
		this.startActivity(intent);
		finish();
	}
	

}
