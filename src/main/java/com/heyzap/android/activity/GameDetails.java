/*
 * Builds the game detail screen from the intent's extras or a link URI, then fetches the full game
 * from get_game_data and fills every section through populateGameDetails. The game field is
 * replaced by each response, so later clicks (new discussion, players list, screenshots gallery)
 * use the newest copy. populateRecentDiscussions fetches a short tip stream and is called again
 * when a discussion form reports a new post. The promoted, discovered and reasonType extras are
 * read once in onCreate and handed to the action button and its analytics on every pass.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.DiscussionFeedlette;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.FacesView;
import com.heyzap.android.view.GameActionButton;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one game. It draws first from the stub passed in the intent, then draws again with the
 * full game once get_game_data answers. gameEverLoaded keeps the discussions from being loaded
 * more than once.
 */
public class GameDetails extends HeyzapActivity {
    /**
     * Found in onCreate; receives the game, flags and checkin toggle in populateGameDetails and is
     * refreshed on resume and on install results.
     */
    private GameActionButton actionButton;
    private Game            game;
    private boolean         promoted;
    private boolean         discovered;
    private String			reasonType;
    private boolean         gameEverLoaded = false;
    /**
     * Request code shared by addDiscussion and viewDiscussions, so a NEW_DISCUSSION_CREATED result
     * from either screen reloads the recent list.
     */
    private static int      NEW_DISCUSSION = 41;
    
    /**
     * Sent as the "limit" of the recent-discussions request.
     */
    private int NUM_RECENT_DISCUSSIONS = 5;
    
    /**
     * Builds one sentence from the best friend, the remaining friend count and the non-friend
     * count, e.g. best friend "Ann" (not the current user), 3 friends, 10 players gives "Ann, 2
     * friends and 7 others are playing".
     */
    public String generatePlayersText(Game g) {
        List<String> playerStrings = new LinkedList<String>();
        int numFriendsPlaying = g.getTotalFriendsPlaying();
        
        if(g.getBestFriendPlaying() != null) {
            // When the best friend is the current user, "You" is added and the friend count is
            // left as it is; only another user is taken out of it.
            if(CurrentUser.matchesUsername(g.getBestFriendPlaying().getUsername())) {
                playerStrings.add("You");
            } else {
                playerStrings.add(g.getBestFriendPlaying().getDisplayName());
                numFriendsPlaying--;
            }
        }
        
        if(numFriendsPlaying > 0) {
            playerStrings.add(String.format("%d friend%s", numFriendsPlaying, numFriendsPlaying == 1 ? "" : "s"));    
        }
       
        // The count of non-friends is added only when the total is larger than the full friend
        // count. It is worked out as the total minus all friends playing.
        if(g.getTotalPlayers() > g.getTotalFriendsPlaying()) {
            // Plurality follows the non-friend count: 1 gives "person" or "other", more gives
            // "people" or "others", the latter pair used when any friend plays.
            boolean plural = (g.getTotalPlayers() - g.getTotalFriendsPlaying()) != 1;
            
            String noun = "person";
            if(g.getTotalFriendsPlaying() > 0) {
                noun = "other";
                if (plural) {
                    noun = "others";
                }
            } else {
                if (plural) {
                    noun = "people";
                }
            }

            playerStrings.add(String.format("%s %s",
                                            NumberFormat.getInstance().format(g.getTotalPlayers() - g.getTotalFriendsPlaying()),
                                            noun));
        }
        
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < playerStrings.size(); i++) {
            sb.append(playerStrings.get(i));

            // Comma after every item but the last two, " and " between the last two; with a single
            // item nothing is joined.
            if(i + 2 < playerStrings.size()) {
                sb.append(", ");
            }
            
            if(i + 2 == playerStrings.size()) {
                sb.append(" and ");
            }
            
        }
                   
        // The verb follows the total player count, not the list; with no items at all the result
        // is just " are playing" for 0 players.
        sb.append(String.format(" %s playing", g.getTotalPlayers() != 1 ? "are" : "is"));
        return sb.toString();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The action button owns the install request code; coming back from an install starts it
    	// polling whether the game is now installed.
    	if(requestCode == actionButton.getInstallRequestCode()) {
            actionButton.startCheckingInstallStatus();
        }
    	if(requestCode == NEW_DISCUSSION && resultCode == DiscussionForm.NEW_DISCUSSION_CREATED) {
    		populateRecentDiscussions();
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {   
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.game_details);
        
        this.showHeaderBar();

        // Keep the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        gameEverLoaded = false;
        
        Bundle extras = getIntent().getExtras();
        
        game = extras.getParcelable("game");
        // Counts as promoted only when the extra is present and true.
        promoted = extras.containsKey("promoted") && extras.getBoolean("promoted");
        discovered = extras.getBoolean("discovered");
        reasonType = extras.getString("reasonType");
        // No parcelled game means the screen was opened from a URI, so only a path-built game
        // exists until the server answers.
        final boolean linked = game == null;
        if (linked) {
            // Drops the leading '/' of the URI path: a link's path is the game's id, its logical
            // package, and the game is drawn once its data arrives.
            game = new Game(getIntent().getData().getPath().substring(1));
        }
        
        actionButton = (GameActionButton) findViewById(R.id.game_action_button);
        
        // Load the full game object
        HeyzapRequestParams params = new HeyzapRequestParams();
        // A linked game sends the package name built from the path; a parcelled stub sends its own
        // logical package.
        params.put("logical_for_game_package", linked ? game.getPackageName() : game.getLogicalPackage());
        HeyzapRestClient.get(this, "get_game_data", params, new HeyzapResponseHandler() {
            @Override            
            public void onSuccess(JSONObject response) {
                try {
                    // Replaces the field, so every later handler and click works on the full game
                    // rather than the stub.
                    game = new Game(response.getJSONObject("game"));
                    populateGameDetails(game);
                    if (linked) {
                        // For a linked game the button had no game when onResume refreshed it,
                        // because setGame runs only inside populateGameDetails, so it is refreshed
                        // again here.
                        actionButton.asyncSetInstallOrPlayButton();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onCacheSuccess(JSONObject response) {
                // A cached answer is drawn the same way as a live one, so populateGameDetails can
                // run more than once per launch.
                this.onSuccess(response);
            }
        });
        
        // Populate the basic details from the stub game.
        if (!linked) {
            // A parcelled stub is drawn straight away; a linked game waits for the response since
            // it holds only a package.
            populateGameDetails(game);
        }
        
    }
    
    /**
     * Passes the current game to the form; the result comes back through onActivityResult with
     * NEW_DISCUSSION.
     */
    public void addDiscussion(View v) {
    	Intent newDiscussion = new Intent(this, DiscussionForm.class);
    	newDiscussion.putExtra("game", game);
    	startActivityForResult(newDiscussion, NEW_DISCUSSION);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes install-or-play state on every return to the screen, e.g. after leaving to
        // install the game.
        actionButton.asyncSetInstallOrPlayButton();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        if (actionButton != null) {
            actionButton.onStart();
        }
    }    
    
    @Override
    public void onStop() {
        super.onStop();
        if (actionButton != null) {
            actionButton.onStop();
        }
    }
    
    /**
     * Opens the get_players stream for this game with friends split out, titled with the game
     * name.
     */
    public void peopleActionClicked(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("logical_for_game_package", game.getLogicalPackage());
        bundle.putString("split_friends", "true");

        Intent intent = new Intent(this, UserFeed.class);
        intent.putExtra("sourceUrl", "get_players");
        intent.putExtra("streamObjectName", "players");
        intent.putExtra("title", "People Playing " + game.getName());
        intent.putExtra("params", bundle);
        startActivity(intent);
    }
    
    /**
     * Safe to call repeatedly. Text, visibility, faces, screenshots and the action button are
     * refreshed every time, but discussions are loaded only while gameEverLoaded is false.
     */
    public void populateGameDetails(Game game) {
        // Scale used to turn the dp sizes of the screenshot strip into pixels.
        float density = getResources().getDisplayMetrics().density;
        
        // Save some space in the viewport if there's no banner URL
        if (game.getBannerUrl() == null || game.getBannerUrl().equals("null")) {
            findViewById(R.id.banner_frame).setVisibility(View.GONE);
        } else {
            SmartImageView banner = (SmartImageView) findViewById(R.id.game_banner);
            // The banner is requested at the full display width.
            banner.setImage(new WebImage(
                    game.getBannerUrl(),
                        getWindowManager().getDefaultDisplay().getWidth(),
                        -1));
        }
        
        ((SmartImageView) findViewById(R.id.game_icon)).setImageUrl(game.getIconUrl());
        ((TextView) findViewById(R.id.game_name)).setText(game.getName());
        ((TextView) findViewById(R.id.game_author)).setText(String.format("by %s", game.getAuthor()));
        ((TextView) findViewById(R.id.checkin_count)).setText(NumberFormat.getInstance().format(game.getTotalCheckins()) + " check ins");
        
        ((TextView) findViewById(R.id.player_names)).setText(generatePlayersText(game));
        
        // Every pass redraws the faces, so the full game's replace the stub's.
        if (game.getPlayerFaceUrls() != null && game.getPlayerFaceUrls().size() > 0) {
            FacesView facesView = (FacesView) findViewById(R.id.people_playing_faces);
            facesView.setImageSize(35);
            facesView.setImagePadding(3);
            facesView.setFaceUrls(game.getPlayerFaceUrls(), game.isBossFirstFace(), 5, 10);
        }

        if (game.getBoss() != null) {
            ((TextView) findViewById(R.id.boss_name)).setText(String.format("Currently the boss: %s", game.getBoss().getDisplayName()));
        }
        
        // The players block is shown only when there is at least one face URL.
        findViewById(R.id.players).setVisibility(game.getPlayerFaceUrls() != null && game.getPlayerFaceUrls().size() > 0 ? View.VISIBLE : View.GONE);
       
        if (game.getDescription() != null) {
            final TextView description = (TextView) findViewById(R.id.game_description);
            final TextView viewMoreButton = (TextView) findViewById(R.id.game_description_button);
            // The collapsed label is read from the button's current text; each click compares
            // against it to choose between expanding to unlimited lines and collapsing back to 4.
            final String viewMoreText = viewMoreButton.getText().toString();
            description.setText(game.getDescription());
            description.setMaxLines(4);
            
            viewMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView btn = (TextView) v;
                    if (btn.getText().toString().equals(viewMoreText)) {
                        description.setMaxLines(Integer.MAX_VALUE);
                        btn.setText("View Less...");
                    } else {
                        description.setMaxLines(4);
                        btn.setText(viewMoreText);
                    }
                }
            });
        }
        
        // getScreenshots() must be non-null. Every pass rebuilds the strip.
        if (game.getScreenshots().size() > 0) {
            LinearLayout screenshots = (LinearLayout) findViewById(R.id.screenshots);

            // On a density of 2.0 this gives 240 px high thumbnails, 6 px padding and, below, a 20
            // px right margin.
            int screenshotHeight = (int) (120*density);
            int screenshotPadding = (int) (3*density);

            final View.OnClickListener screenshotClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The child index equals the position in getScreenshots() because the strip is
                    // cleared and refilled in list order, so the gallery opens at the tapped
                    // image.
                    int index = ((ViewGroup)v.getParent()).indexOfChild(v);
                    Intent intent = new Intent(GameDetails.this, SimpleGallery.class);

                    Bundle b = new Bundle();
                    b.putStringArrayList("image_urls", game.getScreenshots());
                    b.putInt("image_index", index);
                    intent.putExtras(b);

                    startActivity(intent);
                }
            };
            
            // One LayoutParams instance is shared by every thumbnail in the strip.
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, screenshotHeight);
            params.rightMargin = (int) (10*density);

            // Clearing first keeps a second pass from appending a duplicate set of thumbnails.
            screenshots.removeAllViews();
            for (String screenshotURL : game.getScreenshots()) {
                SmartImageView screenshot = new SmartImageView(this);
                screenshot.setAdjustViewBounds(true);
                screenshot.setLayoutParams(params);
                screenshot.setPadding(screenshotPadding, screenshotPadding, screenshotPadding, screenshotPadding);
                screenshot.setBackgroundColor(Color.WHITE);
                screenshot.setImage(new WebImage(screenshotURL, -1, screenshotHeight));
                screenshot.setOnClickListener(screenshotClickListener);

                screenshots.addView(screenshot);
            }
        }

        findViewById(R.id.screenshots_frame).setVisibility(game.getScreenshots().size() > 0 ? View.VISIBLE : View.GONE);
        
        TextView price = (TextView) findViewById(R.id.price);
        price.setText(game.getPrice());
        // A null price hides the field instead of showing empty text.
        price.setVisibility(game.getPrice() == null ? View.GONE : View.VISIBLE);

        actionButton.setGame(game);
        actionButton.setPromoted(promoted);
        actionButton.setDiscovered(discovered);
        
        actionButton.setCheckinToggle((CheckBox) findViewById(R.id.checkin_toggle));

        // Analytics parameters attached to the action button; reasonType is null when the intent
        // carried none.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("packageName", game.getPackageName());
        params.put("discovered", String.valueOf(this.discovered));
        params.put("reasonType", this.reasonType);
        actionButton.setAnalyticsParams(params);
        
        // Available only when the game is both an Android game and in the market.
        setAvailability(game.getIsAndroid() && game.getInMarket());

        if (!gameEverLoaded) {
            populateRecentDiscussions();
        }
        
        // Set last, after the first-pass-only step has checked it.
        gameEverLoaded = true;
    }
    
    /**
     * Requests up to NUM_RECENT_DISCUSSIONS tip entries for the game, shows the loading view, then
     * replaces the list with rendered rows or an empty-state message.
     */
    public void populateRecentDiscussions() {
    	final float scale = getResources().getDisplayMetrics().density;
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("logical_for_game_package", game.getLogicalPackage());
        params.put("stream_type", "tip");
        params.put("limit", String.valueOf(NUM_RECENT_DISCUSSIONS));
        
        findViewById(R.id.discussions_loading).setVisibility(View.VISIBLE);
        HeyzapRestClient.get(this, "get_stream_for_game", params, new HeyzapResponseHandler() {
            @Override            
            public void onSuccess(JSONObject response) {
            	findViewById(R.id.discussions_loading).setVisibility(View.GONE);
            	
            	ViewGroup discussionList = (ViewGroup) findViewById(R.id.recent_discussions);
            	// Clearing lets a reload after a new post replace the old rows instead of adding
            	// to them.
            	discussionList.removeAllViews();
                try {
                    JSONArray stream = response.getJSONArray("stream");
                    for (int i = 0, len = stream.length(); i < len; i++) {
                    	// Each entry is parsed on its own, so one malformed item is skipped
                    	// without losing the rest.
                    	try {
                            final DiscussionFeedlette f = new DiscussionFeedlette(stream.getJSONObject(i));
                            View discussion = f.render(null, GameDetails.this);
                            discussion.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Analytics.event("game-details-recent-discussions-clicked");
                                    Intent intent = new Intent(GameDetails.this, DiscussionDetails.class);
                                    // The feedlette's extras carry the chosen discussion to the
                                    // details screen.
                                    intent.putExtras(f.getExtras());
                                    startActivity(intent);
                                }
                            });
                    		discussionList.addView(discussion);
						} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                // Empty covers both a stream with no usable entries and a response lacking
                // "stream"; the "view more" link is hidden then and shown otherwise.
                if (discussionList.getChildCount() == 0) {
                    TextView noDiscussions = new TextView(discussionList.getContext());
                    noDiscussions.setText(String.format("No discussions yet\nBe the first to discuss %s!", game.getName()));
                    noDiscussions.setBackgroundColor(Color.GRAY);
                    noDiscussions.setPadding(0, (int) (20*scale), 0, (int) (20*scale));
                    noDiscussions.setGravity(Gravity.CENTER);
                    noDiscussions.setBackgroundColor(Color.WHITE);
                    discussionList.addView(noDiscussions);
                    findViewById(R.id.view_more_discussions).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.view_more_discussions).setVisibility(View.VISIBLE);
                }
            }
        });
    }
    
    public void priceClicked(View v) {
        // Opens the market only for games listed there and once the button exists.
        if(game.getInMarket() && actionButton != null) {
            actionButton.launchMarket();
        }
    }
    
    /**
     * Shows exactly one of the available and unavailable sections and logs an event on each
     * unavailable pass.
     */
    public void setAvailability(boolean available) {
        if (!available) {
            Analytics.event("game-details-unavailable");
        }
        findViewById(R.id.available).setVisibility(available ? View.VISIBLE : View.GONE);
        findViewById(R.id.unavailable).setVisibility(!available ? View.VISIBLE : View.GONE);
    }
    
    public void viewDiscussions(View v) {
    	Intent discussions = new Intent(this, DiscussionFeed.class);
    	discussions.putExtra("game", game);
    	// Uses NEW_DISCUSSION so a NEW_DISCUSSION_CREATED result from the feed also reloads the
    	// recent list.
    	startActivityForResult(discussions, NEW_DISCUSSION);
    }
}
