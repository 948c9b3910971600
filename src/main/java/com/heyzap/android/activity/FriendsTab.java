/*
 * Activity-feed tab that switches between a "Friends" stream and an "Everyone" stream from
 * "get_stream_main", with filters on stream_type. Search intents are forwarded to GameSearch and
 * this activity finishes at once. The last refresh time lives in the static
 * HeyzapApplication.friendsTabLastRefresh, created in onCreate and reset by every refresh;
 * onResume reloads when it is more than 5 minutes old. A login change rewrites for_username in the
 * Friends params and clears and reloads the feed.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.FeedToggleView;

import java.util.HashMap;

public class FriendsTab extends TabChildActivity {
    /**
     * Request codes that tell add-friends results and add-friends logins apart in the result
     * callbacks.
     */
    private static final int ADD_FRIENDS = 21;
    private static final int ADD_FRIENDS_LOGIN = 41;
    public static final int LAUNCH_CHECKIN_FORM = 20;

    FeedToggleView feedToggle;
    /**
     * Kept as a field so onLoggedInUserChange can update for_username in this map before
     * reloading.
     */
    HashMap<String, String> friendsParams;

    @Override
    public int getMenuOptions() {
        int flags = MENU_REFRESH | MENU_SEND_FEEDBACK;
        // Registered users get the extra MENU_ADD_FRIENDS bit on top of the base flags, and the parent's
        // options are OR-ed in.
        if (CurrentUser.isRegistered()) flags |= MENU_ADD_FRIENDS;
        return flags | super.getMenuOptions();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The check-in form triggers a refresh only with CHECKIN_SUCCESS; returning from add friends
        // always refreshes.
        if (requestCode == LAUNCH_CHECKIN_FORM && resultCode == CheckinForm.CHECKIN_SUCCESS) {
            onRefresh();
        }
        if (requestCode == ADD_FRIENDS) {
            onRefresh();
        }

        // The parent's handling runs after the local refresh checks.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onAddFriends(View view) {
        if (CurrentUser.isRegistered()) {
            // Registered users go straight to the parent's add-friends flow; others are sent to
            // login, and onLoginComplete then only refreshes the feed.
            super.onAddFriends(view);
        } else {
            Analytics.event("friends-tab-add-friends-clicked");
            login(ADD_FRIENDS_LOGIN, "Sign in to find your friends!", true);
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getIntent();
        Intent newIntent;
        // The search intent is forwarded with its extras, and return skips all layout setup for
        // this instance.
        if (Intent.ACTION_SEARCH.equals(launchIntent.getAction())){
            newIntent = new Intent(this, GameSearch.class);
            newIntent.setAction(Intent.ACTION_SEARCH);
            newIntent.putExtras(launchIntent);
            startActivity(newIntent);
            finish();
            return;
        }

        setContentView(R.layout.friends_tab_view);

        feedToggle = (FeedToggleView) findViewById(R.id.feed_toggle);
        feedToggle.setSource("get_stream_main", "stream");


        friendsParams = new HashMap<String, String>();
        // Unregistered users get a null for_username.
        friendsParams.put("for_username", (CurrentUser.isRegistered()) ? CurrentUser.get().getUsername() : null);
        friendsParams.put("all_stream_types", "true");
        feedToggle.addToggle("Friends", "friends", friendsParams, R.layout.friends_empty_state, null);


        HashMap<String, String> everyoneParams = new HashMap<String, String>();
        everyoneParams.put("all_stream_types", "true");
        feedToggle.addToggle("Everyone", "popular", everyoneParams, null, null);


        feedToggle.addClearFilter("Most Recent");
        feedToggle.addFilter("Active Discussions", "stream_type", "tip");
        feedToggle.addFilter("Check ins", "stream_type", "checkin");
        feedToggle.addFilter("Badges", "stream_type", "badge");
        feedToggle.addFilter("Bosses", "stream_type", "mayorship");

        // Friends is the default only for registered users following at least 5 people; someone
        // following 4 starts on Everyone.
        if (CurrentUser.isRegistered() && CurrentUser.get().getFollowingCount() >= 5) {
            feedToggle.showFeed("Friends");
        }
        else
            feedToggle.showFeed("Everyone");

        // The Time object is created here; onRefresh, onResume and onLoggedInUserChange only call
        // setToNow on it.
        HeyzapApplication.friendsTabLastRefresh = new Time();
        HeyzapApplication.friendsTabLastRefresh.setToNow();
        Analytics.eventWithUserState("friends-tab");
    }

    @Override
    public void onLoggedInUserChange() {
        HeyzapApplication.friendsTabLastRefresh.setToNow();
        friendsParams.put("for_username", (CurrentUser.isRegistered()) ? CurrentUser.get().getUsername() : null);
        feedToggle.clearAndReload();
    }

    @Override
    public void onLoginComplete(int requestCode, int resultCode) {
        if (requestCode == ADD_FRIENDS_LOGIN) {
            Analytics.event("friends-tab-add-friends-login-success");
            onRefresh();
        }

    }

    public void onRefresh() {
        HeyzapApplication.friendsTabLastRefresh.setToNow();
        feedToggle.reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar belongs to the parent tab activity, so its buttons are cleared and
        // re-added on each resume to replace those of the previous tab.
        ActionBarView actionBar = (ActionBarView) getParent().findViewById(R.id.action_bar);
        actionBar.clearActionButtons();
        actionBar.addNotificationsButton();
        actionBar.addActionButton(R.drawable.ic_add_friends, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddFriends(view);
            }
        });

        // Example: resuming 6 minutes after the last refresh reloads the feed; resuming after 3
        // minutes keeps it as is.
        if (Utils.olderThanXMinutes(HeyzapApplication.friendsTabLastRefresh, 5))
            onRefresh();
    }

}
