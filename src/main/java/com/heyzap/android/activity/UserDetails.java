/*
 * Shows one user's profile and the actions on it. init fills the shared user field from a "user"
 * parcelable extra, draws it at once and then refreshes it from get_user_data. Without that extra,
 * init takes the username from the data URI and loads it behind a loading message. Each server
 * reply replaces or edits user and then calls updateScreen or updateFollowStatus, which read that
 * field to fill views and set their visibility. Follow, unfollow and report go through the REST
 * client, and a follow by an unregistered user runs login first and is retried in onLoginComplete.
 */
package com.heyzap.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.GameFeedlette;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.ActionBarView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetails extends HeyzapActivity {
	/**
	 * The profile on screen, which most methods here read without a null check; it is null until
	 * the intent extra or the first server reply supplies it, and each reload replaces it with a
	 * new object.
	 */
	protected User user;
	/**
	 * Request code handed to login so that onLoginComplete can recognise a sign-in started by
	 * followUser and retry the follow.
	 */
	private static final int DO_FOLLOW_ON_RETURN = 1;

	/**
	 * Fetches the profile for username, builds a new User from the reply's "profile" object and
	 * redraws. initialLoad adds a loading text only when nothing is drawn yet; the refresh after
	 * drawing the extra's data runs quietly.
	 */
	private void loadUser(String username,boolean initialLoad) {
		HeyzapResponseHandler handler = new HeyzapResponseHandler() {
			public void onSuccess(JSONObject obj) {
				try {
					Logger.log("user loaded");
					JSONObject payload = obj.getJSONObject("profile");
					user = new User(payload);
					updateScreen();
				}
				catch (JSONException e) {
					// A reply without a "profile" object leaves the old user and screen as they
					// were; the exception is only printed.
					e.printStackTrace();
				}
							}
		};
		if (initialLoad) {
			handler.setLoadingText(this, "Loading user...");
		}

		HeyzapRequestParams param = new HeyzapRequestParams();
		param.put("for_username", username);
		HeyzapRestClient.get(this, "get_user_data", param, handler);
	}

	/**
	 * Shows the pending label only while a follow request awaits approval. Shows the follow button
	 * only if no request is pending, the user is not already followed and the profile is not the
	 * signed-in user's own. For example, just after following a private account, the label is
	 * visible and the button is gone.
	 */
	private void updateFollowStatus() {
		final boolean followPendingApproval = user.isFollowRequested();
		View followPendingLabel = findViewById(R.id.follow_pending_label);
		followPendingLabel.setVisibility(followPendingApproval?View.VISIBLE:View.GONE);

		boolean showFollowButton = (!followPendingApproval && !user.isFollowing() && !CurrentUser.matchesUsername(user.getUsername()));
		View followButton = findViewById(R.id.follow_button);
		followButton.setVisibility(showFollowButton?View.VISIBLE:View.GONE);
	}


	/**
	 * v is never read, so onLoginComplete can call this with null. Each successful follow adds one
	 * to the current user's following count, whether it became a follow or a pending request.
	 */
	public void followUser(View v) {
		if (CurrentUser.isRegistered()) {
			HeyzapRequestParams params = new HeyzapRequestParams();
			params.put("to_follow_username", user.getUsername());
			HeyzapRestClient.post(this,"follow", params, 
					new HeyzapResponseHandler() {
				public void onSuccess(JSONObject response) {
					// A private account yields following false and requested true; a public one
					// yields following true and requested false.
					user.setIsFollowing(!user.isPrivate());
					user.setIsFollowRequested(user.isPrivate());

					updateFollowStatus();
					CurrentUser.get().incrementFollowing();
				}
			}.setLoadingText(this, "Following user..."));
		} else {
			// The request code lets the follow resume after sign-in through onLoginComplete.
			login(DO_FOLLOW_ON_RETURN,"Sign in to follow your friend!");
		}
	}

	@Override
	public int getMenuOptions() {
		// adds the user-specific menu entries to the inherited ones
        return super.getMenuOptions() | MENU_REPORT_USER | MENU_UNFOLLOW;
	}

	/**
	 * The extra's data is drawn first and then refreshed without a loading text. If there is
	 * neither an extra nor a URI path, nothing loads and the layout stays as inflated.
	 */
	protected void init() {
		showHeaderBar();
		user = getIntent().getParcelableExtra("user");
		if (user != null) {
			updateScreen();
			loadUser(user.getUsername(),false);
		}
		else {
			if (getIntent().getData() != null) {
				if (getIntent().getData().getPath() != null) {
					// The path starts with a slash, so dropping the first character turns
					// "/someone" into the username "someone".
					String username = getIntent().getData().getPath().substring(1);
					loadUser(username,true);
				}
			}
		}
	}

	/**
	 * A search intent is handed on to GameSearch with the same extras, and this activity finishes
	 * before setting its layout, so init never runs. setContentView must come before init because
	 * updateScreen looks up views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Intent i = new Intent(this, GameSearch.class);
			i.setAction(Intent.ACTION_SEARCH);
			i.putExtras(intent);
			startActivity(i);
			finish();
			return;
		}
		setContentView(R.layout.user_details);
		init();
		
		
	}

	@Override
	public void onLoginComplete(int requestCode, int resultCode) {
		super.onLoginComplete(requestCode, resultCode);
		// Only the follow-triggered login resumes an action; other request codes are left to the
		// superclass.
		if (requestCode == DO_FOLLOW_ON_RETURN)
		{
				followUser(null);
		}
	}

	/**
	 * Opens a dialog with a free-text field. Report posts the text, the reportee's username and,
	 * when cached, an email address, and shows a toast only once the post succeeds. Cancel closes
	 * the dialog without a request.
	 */
	@Override
	public void onReportUser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Report User");
		builder.setMessage("Report a user engaging in rude, inappropriate or harassing behavior.");
		final EditText input = new EditText(this);
		input.setHint("Describe the issue");
		builder.setView(input);
		builder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				HeyzapRequestParams params = new HeyzapRequestParams();
				params.put("message", input.getText().toString());
				params.put("reportee_username", user.getUsername());
				// The email field is left out of the request entirely when no address is cached.
				if (ContactCache.getEmailAddress() != null) {
					params.put("email", ContactCache.getEmailAddress());
				}
				HeyzapRestClient.post(UserDetails.this, "report_user", params, 
						new HeyzapResponseHandler() {
					public void onSuccess(JSONObject response) {
						Toast.makeText(UserDetails.this, "Thank You!", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		builder.show();

	}
	
	/**
	 * The unfollow is posted whether or not the current user is registered. On success, the
	 * following count, the isFollowing flag and the follow button change only if the current user
	 * is registered at that point.
	 */
	@Override
	public void onUnfollow() {
		HeyzapRequestParams params = new HeyzapRequestParams();
		params.put("un_follow_username", user.getUsername());
		HeyzapRestClient.post(UserDetails.this,"unfollow", params, 
				new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				if (CurrentUser.isRegistered()) {
					CurrentUser.get().decrementFollowing();
					user.setIsFollowing(false);
					updateFollowStatus();
				}
			}
		}.setLoadingText(this, "Unfollowing user..."));
	}


	/**
	 * Messaging needs a mutual follow. Because the follower check comes first, its message is the
	 * one shown when both checks fail. The whole User is passed as the "otherUser" extra.
	 */
	public void sendMessage(View v) {
		if (!user.isFollower()){
			Toast nofollow = Toast.makeText(this, "You can only send messages to people who follow you", Toast.LENGTH_LONG);
			nofollow.show();
			return;
		}
		if (!user.isFollowing()) {
			Toast nofollow = Toast.makeText(this, "You can only send messages to people you follow", Toast.LENGTH_LONG);
			nofollow.show();
			return;
		}
		Intent i = new Intent(this, Messages.class);
		i.putExtra("otherUser", user);
		startActivity(i);
	}
	
	public void showBadges(View v) {
		Intent i = new Intent(this, Badges.class);
		i.putExtra("user", user);
		startActivity(i);
	}

	
	/**
	 * Lists the games this user is the boss of: get_games with stream_type "mayorships",
	 * unpaginated. The empty text set first is replaced below. On the user's own profile it reads
	 * "You are not the boss…", and on anyone else's it uses their display name. The final text is
	 * stored both as an intent extra and on the params.
	 */
	public void showBossGames(View v) {
		if (user != null) {
			WebFeedViewParams webFeedParams = new WebFeedViewParams();
			webFeedParams.feedletteClass = GameFeedlette.class;
			webFeedParams.endpoint = "get_games";
			webFeedParams.streamObjectName = "games";
			webFeedParams.isPaginated = false;
			webFeedParams.urlParams.put("for_username", user.getUsername());
			webFeedParams.urlParams.put("stream_type", "mayorships");
			webFeedParams.emptyText = "You haven't checked in to any games yet. Start Playing!";
				
			Intent i = new Intent(this, BasicFeed.class);
			i.putExtra("title", String.format("%s's turf", user.getDisplayName()));
			i.putExtra("webFeedViewParams", webFeedParams);
			
			String emptyText = "You are not the boss of any games.\nCheck-in more to become The Boss of a game!";
			if (user != null && !CurrentUser.matchesUsername(user.getUsername())) {
				emptyText = user.getDisplayName() + " is not The Boss of any games.";  
			}
			
			i.putExtra("emptyText", emptyText);
			webFeedParams.emptyText = emptyText;
			startActivity(i);
		}
	}


	/**
	 * Uses get_stream_for_user with stream_type "checkin" and, unlike the game feeds, leaves
	 * feedletteClass unset. The empty text is always worded for the viewer's own profile.
	 */
	public void showCheckinHistory(View v) {
		WebFeedViewParams webFeedViewParams = new WebFeedViewParams();
		webFeedViewParams.endpoint = "get_stream_for_user";

		webFeedViewParams.emptyText = "You haven't checked in to any games yet. Start Playing!";
		webFeedViewParams.urlParams.put("for_username", user.getUsername());
		webFeedViewParams.urlParams.put("stream_type", "checkin");
		
		Intent i = new Intent(this, BasicFeed.class);
		i.putExtra("title", String.format("%s's Check-ins", user.getDisplayName()));
		i.putExtra("webFeedViewParams", webFeedViewParams);
		
		startActivity(i);
	}
	
	/**
	 * UserFeed copies each entry of the "params" bundle into request parameters as a string, so
	 * for_username is stored with putString. The title drops the name on the user's own profile.
	 */
	public void showFollowers(View v) {
		String title = null;
		if (CurrentUser.matchesUsername(user.getUsername())) {
			title = "Followers";
		} else {
			title = user.getDisplayName() + "'s Followers";
		}
		
		Bundle params = new Bundle();
		params.putString("for_username", user.getUsername());	
		Intent i = new Intent(this, UserFeed.class);
		i.putExtra("sourceUrl", "get_followers");
		i.putExtra("streamObjectName", "followers");
		i.putExtra("title", title);
		i.putExtra("params", params);
		
		startActivity(i);
	}

	
	/**
	 * Same as showFollowers but against get_following; on the user's own profile the title reads
	 * "People You Follow".
	 */
	public void showFollowing(View v) {
		String title = null;
		if (CurrentUser.matchesUsername(user.getUsername())) {
			title = "People You Follow";
		} else {
			title = "People "+user.getDisplayName()+" Follows";
		}
		
		Bundle params = new Bundle();
		params.putString("for_username", user.getUsername());	


		Intent i = new Intent(this, UserFeed.class);
		i.putExtra("sourceUrl", "get_following");
		i.putExtra("streamObjectName", "following");
		i.putExtra("title", title);
		i.putExtra("params", params);

		startActivity(i);
	}
	
	/**
	 * Same endpoint as showBossGames but with stream_type "game", and isPaginated keeps its
	 * default instead of being switched off.
	 */
	public void showGamesHistory(View v) {
		WebFeedViewParams webFeedViewParams = new WebFeedViewParams();
		webFeedViewParams.feedletteClass = GameFeedlette.class;
		webFeedViewParams.endpoint = "get_games";
		webFeedViewParams.streamObjectName = "games";

		webFeedViewParams.urlParams.put("for_username", user.getUsername());
		webFeedViewParams.urlParams.put("stream_type", "game");
		webFeedViewParams.emptyText = "You haven't checked in to any games yet. Start Playing!";
			
		Intent i = new Intent(this, BasicFeed.class);
		i.putExtra("title", String.format("%s's Games", user.getDisplayName()));
		i.putExtra("webFeedViewParams", webFeedViewParams);
		
		startActivity(i);
		
	}

	/**
	 * Uses stream_type "tip", titled "Discussions". The empty text is worded for the viewer on
	 * their own profile and uses the display name otherwise.
	 */
	public void showTipsHistory(View v) {
		
		WebFeedViewParams webFeedViewParams = new WebFeedViewParams();
		webFeedViewParams.endpoint = "get_stream_for_user";

		if (CurrentUser.matchesUsername(user.getUsername())) {
			webFeedViewParams.emptyText = "You haven't created any discussions yet";
		} else {
			webFeedViewParams.emptyText = user.getDisplayName() + " hasn't created any discussions yet";
		}

		webFeedViewParams.urlParams.put("for_username", user.getUsername());
		webFeedViewParams.urlParams.put("stream_type", "tip");

		Intent i = new Intent(this, BasicFeed.class);
		i.putExtra("title", String.format("%s's Discussions", user.getDisplayName()));
		i.putExtra("webFeedViewParams", webFeedViewParams);

		startActivity(i);
	}
	/**
	 * Redraws every view from user, so it needs user set and the layout inflated. init calls it
	 * with the extra's data, and it runs again after each load.
	 */
	protected void updateScreen() {
		this.setTitle(user.getDisplayName());
		updateFollowStatus();

        SmartImageView userPhoto = (SmartImageView) findViewById(R.id.current_user_icon);
        userPhoto.setImage(user.getIcon(), R.drawable.default_user_photo);

        // Details show for a public account, a followed account or the user's own profile. For
        // someone else's private account that is not followed, the details are hidden and only the
        // private label shows.
        boolean showUserInfo = !user.isPrivate() || user.isFollowing() || CurrentUser.matchesUsername(user.getUsername());

        View userDetails = findViewById(R.id.user_details);
        userDetails.setVisibility(showUserInfo?View.VISIBLE:View.GONE);

        View privateAccountLabel = findViewById(R.id.private_account_label);
        privateAccountLabel.setVisibility(showUserInfo?View.GONE:View.VISIBLE);
        Logger.log(showUserInfo,user.isPrivate(),user.isFollowing(),user,user.getDisplayName());
        
        // The listener reads user when clicked, so it sees the latest loaded data. It opens the
        // large picture only when that URL is neither null nor empty.
        userPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user.getPictureBig()!=null && !user.getPictureBig().equals("")) {
					Intent i = new Intent(UserDetails.this, UserDetailsImage.class);
					i.putExtra("displayName", user.getDisplayName());
					i.putExtra("pictureBig", user.getPictureBig());
					startActivity(i);
				}
			}
        });
        
        TextView txt = (TextView) findViewById(R.id.current_username);
        txt.setText(user.getDisplayName());
        
        txt = (TextView) findViewById(R.id.boss_label);
        // Adds "s" unless the count is 1: 1 gives "The Boss of 1 game", and 0 gives "The Boss of 0
        // games".
        txt.setText("The Boss of " + String.valueOf(user.getBossCount()) + " game" +(user.getBossCount() != 1 ? "s" : ""));        	            

        txt = (TextView) findViewById(R.id.badges_count);
        txt.setText(String.valueOf(user.getBadgesCount()));
        
        txt = (TextView) findViewById(R.id.checkins_count);
        txt.setText(String.valueOf(user.getCheckinsCount()));

        txt = (TextView) findViewById(R.id.followers_count);
        txt.setText(String.valueOf(user.getFollowersCount()));
        
        txt = (TextView) findViewById(R.id.following_label);
        txt.setText("Following " + String.format("%d people",user.getFollowingCount()));
        
        // With a count of 0 the label is not set, so it keeps whatever text it already had.
        if (user.getGamesPlayingCount() != 0) {
        	txt = (TextView) findViewById(R.id.games_label);
        	txt.setText("Playing " + String.format("%d games",user.getGamesPlayingCount()));
        }
		
        // The compose button appears only on other users' profiles. Clearing first keeps repeated
        // updateScreen calls from adding it more than once.
        if (!CurrentUser.matchesUsername(user.getUsername())) {

            ActionBarView actionBarView = getActionBarView();
            actionBarView.clearActionButtons();
            actionBarView.addActionButton(R.drawable.ic_compose_tip, 
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { sendMessage(v); }
                    }
            );
        }

	}
	
}
