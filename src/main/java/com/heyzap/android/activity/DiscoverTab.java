/*
 * Displays the game discovery tab. Search intents are forwarded to GameSearch. Otherwise a
 * WebFeedView loads "popular" games from get_games_discovery. A stream transformer drops installed
 * games, moves the first one with a banner to the top, and logs analytics for the first page. Each
 * response decides whether the info action button is shown. That button is drawn on the parent's
 * shared action bar only while this tab is resumed.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.SuggestedGameFeedlette;
import com.heyzap.android.feedlette.SuggestedGameHeaderFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.WebFeedView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverTab extends TabChildActivity {
	/**
	 * These request codes are distinct, so onActivityResult and onLoginComplete can tell the
	 * add-friends flow from the login that precedes it.
	 */
	private static final int ADD_FRIENDS = 21;
	private static final int ADD_FRIENDS_LOGIN = 41;
	private WebFeedView feed;
	private boolean infoButtonVisible = true;
	
	/**
	 * Bit flags: refresh is always offered, add friends only for registered users, ORed with
	 * whatever the parent class adds.
	 */
	@Override
	public int getMenuOptions() {
		//Menu option flags
		int result = MENU_REFRESH;
		if (CurrentUser.isRegistered())
			result |= MENU_ADD_FRIENDS;
		return result | super.getMenuOptions();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//Handle search
		Intent intent = getIntent();
	    // Search intents are passed on with their extras, and the method returns before any layout
	    // or feed is set up.
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	        Intent search = new Intent(this, GameSearch.class);
	        search.setAction(Intent.ACTION_SEARCH);
	        search.putExtras(intent);
	        startActivity(search);
	        finish();
	        return;
	    }
	    
		setContentView(R.layout.discover_tab);

		feed = (WebFeedView) findViewById(R.id.feed);

		WebFeedViewParams params = new WebFeedViewParams();

		params.endpoint = "get_games_discovery";
		params.firstFeedletteClass = SuggestedGameHeaderFeedlette.class;
		params.feedletteClass = SuggestedGameFeedlette.class;
		params.streamObjectName = "games";			
		params.urlParams.put("stream_type", "popular");
		
		feed.setOnResponseListener(new WebFeedView.OnResponseListener() {
			public void onResponse(JSONObject response) {
				try {
					// The info button shows only when "games" is non-empty; if the key is missing,
					// the exception is caught and visibility stays as it was.
					boolean infoVisible = response.getJSONArray("games").length() != 0;
					setInfoButtonVisibility(infoVisible);
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			} 
		});
	
		feed.setStreamTransformer(new WebFeedView.StreamTransformer() {
			@Override
			public JSONArray transformStream(JSONArray stream, int page) throws JSONException {
				// A LinkedList, so the banner game can be inserted at index 0 without shifting an
				// array.
				List<JSONObject> result = new LinkedList<JSONObject>();
				
				int userCount = 0;
				int gameCount = 0;
				boolean hasHeader = false;
				
				// Example: [A installed, B no banner/reason "game", C banner/reason "user", D
				// banner/reason "game"] gives [C, B, D], gameCount 2, userCount 1, hasHeader true.
				for (int i = 0; i < stream.length(); i++) {
					JSONObject gameJSON = stream.getJSONObject(i);
					Game game = new Game(gameJSON);
					if (!game.isInstalled()) {
						//Add all non-installed games
						if (game.getReasonType().equals("game"))
							gameCount++;
						if (game.getReasonType().equals("user")) 
							userCount++;
						
						if (!hasHeader && game.getBannerUrl() != null) { //Put the first game with a banner at the top
							result.add(0,gameJSON);
							hasHeader = true;
						}
						else
							result.add(gameJSON);
					}  
				}
				
				JSONArray returnVal = new JSONArray();
				for (JSONObject object : result) {
					returnVal.put(object);
				}
				
				// Logged for the first page only; "discovery-results" counts the raw stream,
				// installed games included, not the returned array.
				if (page == 0) {
					int length = stream.length();
					if (length != 0) {
						HashMap<String, String> analyticsParams = new HashMap<String, String>();
						analyticsParams.put("discovery-results", String.valueOf(length));
						analyticsParams.put("discovery-results-user", String.valueOf(userCount));
						analyticsParams.put("discovery-results-game", String.valueOf(gameCount));
						analyticsParams.put("with-header", String.valueOf(hasHeader));
						
						Analytics.event("discovery-tab-with-results", analyticsParams);
					}
					else
						Analytics.event("discovery-tab-no-results");
					
				}
					
				
				return returnVal;
			}
		});
		
		// The same layout DiscoverInstructions shows.
		feed.setEmptyLoadedResource(R.layout.discovery_empty);
		
		feed.load(params);
		
		Analytics.eventWithUserState("discover-tab");
	}


	@Override
	public void onLoggedInUserChange() {
		// A user change clears the feed before loading again; a refresh only reloads.
		feed.clearAndReload();
		
	}
	
	@Override
	public void onRefresh() {
		feed.reload();
	}


	@Override
	public void onAddFriends(View btn) {
		// An unregistered user is sent to login with ADD_FRIENDS_LOGIN; onLoginComplete then calls
		// this again, and the now-registered user reaches AddFriendsOptions.
		if (CurrentUser.isRegistered()) {
			Intent intent = new Intent(this, AddFriendsOptions.class);
			startActivityForResult(intent, ADD_FRIENDS);
		}
		else {
			login(ADD_FRIENDS_LOGIN, "Register to find your friends!");
			Analytics.event("games-tab-add-friends-clicked");
		}

	}
	
	@Override
	public void onLoginComplete(int requestCode, int resultCode) {
		if (requestCode == ADD_FRIENDS_LOGIN)  {
			onAddFriends(null);		    	
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Refreshes for any result code once AddFriendsOptions returns.
		if (requestCode == ADD_FRIENDS) {
			onRefresh();
			Analytics.event("games-tab-add-friends-login-success");
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	public void onResume() {
		super.onResume();
		// isActive is static, so it is shared by every DiscoverTab instance; pausing any of them
		// marks the tab inactive.
		isActive = true;
		// An empty feed is reloaded on return once the user is registered.
		if (feed.isEmpty() && CurrentUser.isRegistered()) 
			onRefresh();
		
		updateActionButtons();
	}
		
	public void onPause() {
		super.onPause();
		isActive = false;
	}
	
	private static boolean isActive = false;
	
	public void setInfoButtonVisibility(boolean val) {
		infoButtonVisible = val;
		updateActionButtons();
	}
	
	/**
	 * Rebuilds the parent's shared action bar from scratch: clear it, add notifications, then add
	 * the info button if allowed. It does nothing while the tab is paused, so buttons set by other
	 * tabs are left in place.
	 */
	public void updateActionButtons() {
		if (isActive) {
			ActionBarView actionBar = (ActionBarView) getParent().findViewById(R.id.action_bar);

			actionBar.clearActionButtons();
			actionBar.addNotificationsButton();
			
			if (infoButtonVisible) {
				actionBar.addActionButton(R.drawable.ic_info,
						new OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(DiscoverTab.this,
										DiscoverInstructions.class);
								startActivity(intent);
							}
						});
			}
		}
	}
}
