/*
 * Games tab that shows New, Popular, Friends and You feeds over get_games, each row opening
 * GameDetails. A search intent arriving at the tab is forwarded to GameSearch and the tab closes.
 * Adding friends requires a registered user; unregistered users log in first and onLoginComplete
 * retries the action. The You feed's parameters carry the username and installed packages, and the
 * username is updated when the logged-in user changes.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.GameFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.FeedToggleView;

import java.util.ArrayList;
import java.util.HashMap;

public class GameTab extends TabChildActivity {
    private static final int ADD_FRIENDS = 21;

    private static final int ADD_FRIENDS_LOGIN = 41;
    
    FeedToggleView feedToggle;
    HashMap<String, String> paramExtras;
    
    /**
     * Bit flags: refresh and search always, add-friends only for registered users, plus the
     * parent's options.
     */
    @Override
    public int getMenuOptions() {
        int menuOptions = MENU_REFRESH;
        
        if (CurrentUser.isRegistered()) {
        	menuOptions |= MENU_ADD_FRIENDS;
        }
        
        return menuOptions | MENU_SEARCH | super.getMenuOptions();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the add-friends screen reloads the feeds, whatever its result code.
        if (requestCode == ADD_FRIENDS) {
	    	onRefresh();
	        Analytics.event("games-tab-add-friends-login-success");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onAddFriends(View v) {
        // Unregistered users are sent to login under ADD_FRIENDS_LOGIN; onLoginComplete then calls
        // this again to open the options.
        if (CurrentUser.isRegistered()) {
            startActivityForResult(new Intent(this, AddFriendsOptions.class), ADD_FRIENDS);
        } else {
            login(ADD_FRIENDS_LOGIN, "Register to find your friends!");
            Analytics.event("games-tab-add-friends-clicked");
            return;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Search intents are handed on to GameSearch with the same extras and the tab finishes
        // before building its layout.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        	Intent searchIntent = new Intent(this, GameSearch.class);
        	searchIntent.setAction(Intent.ACTION_SEARCH);
        	searchIntent.putExtras(intent);
        	startActivity(searchIntent);
        	finish();
        	return;
        }
        
        setContentView(R.layout.game_tab);
        
        feedToggle = (FeedToggleView) findViewById(R.id.feed_toggle);
        feedToggle.setSource("get_games", "games");
        feedToggle.setClickIntentClass(GameDetails.class);
        feedToggle.addToggle("New", GameFeedlette.class, "trending", null, null);
        feedToggle.addToggle("Popular", GameFeedlette.class, "popular", null, null);
        feedToggle.addToggle("Friends", GameFeedlette.class, "friends", null,
                R.layout.friends_empty_state);

        paramExtras = new HashMap<String, String>();
        // For_username is null when no user is registered.
        paramExtras.put("for_username", CurrentUser.isRegistered() ? CurrentUser.get().getUsername() : null);

        // Send up the installed game packages, at most 31 of them
        ArrayList<String> gamePackages = new ArrayList<String>();
        int gamesSent = 0;
        for (String s : com.heyzap.android.model.Package.getInstalledGames()) {
        	gamePackages.add(s);
        	// The counter rises after each add, so the 31st package makes it 31 and stops the
        	// loop.
        	if(++gamesSent > 30) {
        		break;
        	}
        }
        // Comma-joined list; empty when no installed games are found.
        paramExtras.put("game_packages", TextUtils.join(",", gamePackages));
        feedToggle.addToggle("You", GameFeedlette.class, "you", paramExtras, null);

        // The New feed is shown first.
        feedToggle.showFeed("New");
        
        Analytics.eventWithUserState("games-tab");
    }
    
    @Override
    public void onLoggedInUserChange() {
        // Rewrites the username in the map given to the You feed, then clears and reloads the
        // feeds.
        paramExtras.put("for_username", CurrentUser.isRegistered() ? CurrentUser.get().getUsername() : null);
        feedToggle.clearAndReload();
    }
    
    @Override
    public void onLoginComplete(int requestCode, int resultCode) {
        // Only the add-friends login retries an action; other login results are ignored here.
        if (requestCode == ADD_FRIENDS_LOGIN) {
            onAddFriends(null);
        }
        
    }
    
    @Override
    public void onRefresh() {
    	feedToggle.reload();
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // The action bar belongs to the parent activity, so it is cleared and refilled on each
        // resume to show this tab's buttons.
        ActionBarView barView = (ActionBarView) getParent().findViewById(R.id.action_bar);
        barView.clearActionButtons();
        barView.addNotificationsButton();
        
        barView.addActionButton(R.drawable.ic_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchRequested();
            }
        });
    }
}
