/*
 * Shows one stream item (a check-in, tip or badge) as a header above a paged list of its comments,
 * and lets the user like or unlike it, post comments and unsubscribe. onCreate draws the header
 * from an item passed in the intent, then loads the comments through the feed view. Each feed
 * response may carry a fresh item that redraws the header, and it updates the unsubscribed flag
 * that getMenuOptions reads. Like and comment actions post to the server, then update the header
 * or reload the feed. For a user who is not registered they start a login instead, and
 * onLoginComplete resumes the action by its request code.
 */
package com.heyzap.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.dialog.BadBehaviorDialog;
import com.heyzap.android.feedlette.CommentStreamFeedlette;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.BadgeStreamItem;
import com.heyzap.android.model.CheckinStreamItem;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.DiscussionStreamItem;
import com.heyzap.android.model.StreamItem;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.WebFeedView;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamDetails extends HeyzapActivity {

	/**
	 * Read from the "streamId" extra and sent as stream_item_id with every request this activity
	 * makes.
	 */
	public int streamId;
	/**
	 * Item currently drawn in the header; feed responses replace it, and setupLikeButton reads its
	 * like count and names.
	 */
	private StreamItem streamItem;
	String userName;
	/**
	 * Set true after a successful unsubscribe or from the server's flag in a feed response; while
	 * true the unsubscribe menu entry is left out.
	 */
	private boolean unsubscribed = false;

	/**
	 * Request codes passed to login and matched in onLoginComplete to resume the action that
	 * needed a signed-in user.
	 */
	private static int ACTION_LOGIN_FOR_COMMENT = 54;
	private static int ACTION_LOGIN_FOR_LIKE = 53;

	/**
	 * Inflated in onCreate and added as the list header; it holds the item views and the like
	 * controls.
	 */
	ViewGroup headerView;
	WebFeedView feed;

	/**
	 * Picks the subclass from the "action" field; any other action gives null, and a missing
	 * "action" key is printed and also gives null, so callers must check.
	 */
	private StreamItem getStreamItem(JSONObject item_json){
        StreamItem item=null;

        try {
            String action = item_json.getString("action");

            if(action.equals("checkin"))
                item = new CheckinStreamItem(item_json);
            else if(action.equals("tip"))
                item = new DiscussionStreamItem(item_json);
            else if(action.equals("badge"))
                item = new BadgeStreamItem(item_json);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }


	/**
	 * Fills every header view from the item, taking click listeners from the item itself, and
	 * finally redraws the like controls through setupLikeButton.
	 */
	private void populateStreamDetailHeader(StreamItem item){
		SmartImageView primaryPicture = (SmartImageView) headerView.findViewById(R.id.primary_picture); 
		TextView headline = (TextView) headerView.findViewById(R.id.headline);
		SmartImageView action_picture = (SmartImageView) headerView.findViewById(R.id.action_picture);
		TextView action_title = (TextView) headerView.findViewById(R.id.action_title);
		TextView action_details = (TextView) headerView.findViewById(R.id.action_details);
		View action_location = headerView.findViewById(R.id.action_location);
		TextView action_location_body = (TextView) headerView.findViewById(R.id.action_location_body);
		TextView when = (TextView) headerView.findViewById(R.id.when);

		primaryPicture.setImageUrl(item.getPrimaryPicture(), item.getPrimaryPictureFallback(), null);
		primaryPicture.setOnClickListener(item.getPrimaryPictureClickListener());

		headline.setText(item.getHeadline());
		headline.setOnClickListener(item.getHeadlineClickListener());

		// GONE rather than INVISIBLE, so an item without a sticker leaves no empty space.
		ImageView sticker = (ImageView)headerView.findViewById(R.id.sticker);
		Integer resourceId = item.getStickerID();
		if(resourceId != null){
			sticker.setVisibility(View.VISIBLE);
			sticker.setImageResource(resourceId);
		}else
			sticker.setVisibility(View.GONE);

		action_picture.setImageUrl(item.getActionPicture(),item.getActionPictureFallback(), null);
		action_picture.setOnClickListener(item.getActionClickListener());

		action_title.setText(item.getActionTitle());
		action_title.setOnClickListener(item.getActionClickListener());

		setupLikeButton(item.isLikedByUser());

		String details = item.getActionDetails();
		String location = item.getLocationText();

		// Stays true only when both details and location are empty; the title then gets 6dp of
		// padding above and below, e.g. density 2.0 gives 12 px and density 1.5 gives (int) 9.0 =
		// 9 px.
		boolean moveDown = true;

		if(details != null && details.length() > 0){
			action_details.setText(details);
			action_details.setVisibility(View.VISIBLE);
			moveDown = false;
		}else
			action_details.setVisibility(View.GONE);

		if(location != null && location.length() > 0){
			action_location_body.setText(location);
			action_location.setVisibility(View.VISIBLE);
			moveDown = false;
		}else
			action_location.setVisibility(View.GONE);

		if(moveDown){
			float density = action_title.getContext().getResources().getDisplayMetrics().density;
			int paddingInPixels = (int) (6*density);
			action_title.setPadding(0, paddingInPixels, 0, paddingInPixels);
		} else {
			// The header is redrawn on every response, so padding from an earlier item must be
			// cleared here.
			action_title.setPadding(0, 0, 0, 0);
		}

		when.setText(item.getWhen());
	}

	/**
	 * Options are bit flags OR'ed together: refresh is always present, unsubscribe only for a
	 * registered user who has not unsubscribed, plus whatever the parent adds.
	 */
	@Override
	public int getMenuOptions(){
		int options = MENU_REFRESH;
		
		if(CurrentUser.isRegistered() && !unsubscribed){
			options |= MENU_UNSUBSCRIBE;
		}
		
		return options | super.getMenuOptions();
	}

	/**
	 * Swaps the button for a spinner until the request ends; both callbacks call setupLikeButton
	 * to swap them back, on failure with the previous state !shouldLike.
	 */
	public void like(View v, final boolean shouldLike){
		headerView.findViewById(R.id.like_button).setVisibility(View.GONE);
		headerView.findViewById(R.id.like_spinner).setVisibility(View.VISIBLE);

		HeyzapRequestParams params = new HeyzapRequestParams("stream_item_id", String.valueOf(streamId));

		String endpoint = "stream_like";
		if(!shouldLike)
			endpoint = "stream_unlike";

		HeyzapRestClient.post(StreamDetails.this, endpoint, params, new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// The item is marked first so that setupLikeButton reads the updated like count.
				if(shouldLike)
					streamItem.markLiked();
				else
					streamItem.markUnliked();
				
				setupLikeButton(shouldLike);
			}

			@Override
			public void onFailure(Throwable error) {
				Toast.makeText(StreamDetails.this, "like failed", Toast.LENGTH_LONG).show();
				setupLikeButton(!shouldLike);
			}
		}); 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stream_details);
		this.showHeaderBar();

		// getInt yields 0 when "streamId" is absent.
		Bundle inArgs = getIntent().getExtras();

		streamId = inArgs.getInt("streamId");

		headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.stream_details_header, null);

		// With no item in the intent, the header stays empty until the first feed response
		// supplies one.
		StreamItem inStreamItem = inArgs.getParcelable("streamItem");
		if(inStreamItem != null){
			streamItem= inStreamItem; 
			populateStreamDetailHeader(streamItem);
		}

		EditText text = (EditText) findViewById(R.id.comment_text);
		// The Send action posts the comment; returning true consumes every editor action, not only
		// Send.
		text.setOnEditorActionListener(new OnEditorActionListener() {        
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendComment(v);
				}
				return true;
			}
		});

		// The feed is configured before load: CommentStreamFeedlette renders the rows, taps open
		// UserDetails, and rows come from the response's "comments" array.
		feed = (WebFeedView) findViewById(R.id.stream_comments_list);
		feed.addHeaderView(headerView);

		feed.setEmptyLoadedResource(R.layout.comment_empty_state);

		feed.setFeedletteClass(CommentStreamFeedlette.class);
		feed.setClickIntentClass(UserDetails.class);
		feed.setStreamObjectName("comments");
		feed.setSaveEnabled(true);
		feed.setOnResponseListener(new WebFeedView.OnResponseListener() {
			public void onResponse(JSONObject response) {
				// Get Updated stream item.
				if (response != null){
					try {
						StreamItem newStreamItem = getStreamItem(response.getJSONObject("stream_item"));
						// An item of a kind with no header keeps the one already drawn.
						if (newStreamItem != null) {
							streamItem = newStreamItem;
							populateStreamDetailHeader(streamItem);
						}

						// Refreshes the flag that getMenuOptions uses to show or hide the
						// unsubscribe entry.
						unsubscribed = Utils.getJsonBoolean(response, "unsubscribed");
					} catch (JSONException e) {
						return;
					}

				}
			}
		});

		HeyzapRequestParams params = new HeyzapRequestParams("stream_item_id", String.valueOf(streamId));

		// savedInstanceState is handed over so the feed can use what feed.save stored in
		// onSaveInstanceState.
		feed.load("get_stream_comments", params, savedInstanceState);

		// Keeps the keyboard closed when the screen opens, even though the comment box is present.
		getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		HeyzapApplication.friendsTabLastRefresh.setToNow();
	}

	@Override
	public void onLoginComplete(int requestCode, int resultCode){
		if(CurrentUser.isRegistered()){

			if(requestCode == ACTION_LOGIN_FOR_COMMENT)
				this.sendComment(null);
			else if(requestCode == ACTION_LOGIN_FOR_LIKE){
				like(null, true);
			}
		}
	}

	@Override
	public void onRefresh() {
		// Reloading the feed also refreshes the header, through the response listener set in
		// onCreate.
		feed.reload();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the feed state beside the activity state; onCreate passes it back into feed.load.
		feed.save(outState);
	}

	@Override
	public void onUnsubscribe(){
		HeyzapRequestParams params = new HeyzapRequestParams();
		params.put("stream_item_id", String.valueOf(streamId));

		HeyzapRestClient.post(this, "stream_item_unsubscribe", params, new HeyzapResponseHandler(){

			@Override
			public void onSuccess(JSONObject obj){
				unsubscribed = true;
			}
			
		}.setLoadingText(this, "Posting comment..."));
	}
	
	/**
	 * An unregistered user is sent to login with ACTION_LOGIN_FOR_COMMENT; otherwise the trimmed
	 * text is posted, and text that is empty after trimming is rejected with a toast.
	 */
	public void sendComment(View v){
		if(CurrentUser.isRegistered()){
			final EditText text = (EditText) findViewById(R.id.comment_text);

			final String msg = text.getText().toString().trim();

			if(msg.length() == 0){
				Toast.makeText(this, "You forgot to fill in a comment", Toast.LENGTH_LONG).show();
				return;
			}

			HeyzapRequestParams params = new HeyzapRequestParams();
			params.put("stream_item_id", String.valueOf(streamId));
			params.put("message", msg);

			HeyzapRestClient.post(this, "stream_comment", params, new HeyzapResponseHandler(){

				@Override
				public void onSuccess(JSONObject obj){
					// The feed is reloaded for any success response; the status in the body only
					// decides whether the box is cleared.
					boolean clearComment=true;
					feed.reload();
					try {
						
						// Status 510 or 511 shows a dialog titled "Language!" or "Slow Down" with
						// the server's message and keeps the text for editing; any other non-200
						// status is toasted, e.g. "msg: 404", and the box is still cleared, as it
						// is when "status" is missing.
						long status = obj.getLong("status");
						if(status != 200){
							if(status == 510){
								clearComment = false;
								Dialog badBehaviorDialog = new BadBehaviorDialog(StreamDetails.this, "Language!", obj.getString("message"));
								badBehaviorDialog.show();
							} else if(status == 511){
								clearComment = false;
								Dialog badBehaviorDialog = new BadBehaviorDialog(StreamDetails.this, "Slow Down", obj.getString("message"));
								badBehaviorDialog.show();
								clearComment = false;
							} else {
								Toast.makeText(StreamDetails.this, obj.getString("message")+": "+status, Toast.LENGTH_LONG).show();
							}
						}
						
					} catch (JSONException e) {
					}
					
					// Clearing also closes the soft keyboard attached to the comment box's window.
					if(clearComment){
						text.setText("");

						InputMethodManager inputManager = (InputMethodManager) getSystemService(
								Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
					}
				}

			}.setLoadingText(this, "Posting comment..."));		
		}

		else
			this.login(ACTION_LOGIN_FOR_COMMENT, "Sign in to Add Your Comment!");
	}

	/**
	 * The label names the opposite of the current state, and the captured likes value makes each
	 * tap toggle; an unregistered user tapping Like is sent to login, while tapping Unlike does
	 * nothing for them.
	 */
	public void setupLikeButton(final boolean likes){
		headerView.findViewById(R.id.like_container).setVisibility(View.VISIBLE);

		TextView like_button_text = (TextView) headerView.findViewById(R.id.like_button);
		like_button_text.setText( (likes)?"Unlike":"Like");
		like_button_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(CurrentUser.isRegistered()){
					like(v, !likes);
				} else if(!likes){
					login(ACTION_LOGIN_FOR_LIKE, String.format("Sign in to like %s'S %s", streamItem.getUserName().toUpperCase(), streamItem.getStreamType().toUpperCase()));
					return;
				}
			}
		});

		TextView view_like_button = (TextView) headerView.findViewById(R.id.view_likes_button);
		// Singular only for exactly one: 0 gives "0 Likes", 1 gives "1 Like", 3 gives "3 Likes";
		// the likers list opens only when the count is above zero.
		view_like_button.setText(String.format("%d %s", streamItem.getLikeCount(), (streamItem.getLikeCount() == 1) ? "Like":"Likes"));
		if(streamItem.getLikeCount() > 0)
			view_like_button.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Opens UserFeed set up to list the users returned by get_stream_likes for
					// this item's id.
					Bundle params = new Bundle();
					params .putString("stream_item_id", String.valueOf(streamItem.getStreamId()));


					Intent viewLikesIntent = new Intent(StreamDetails.this, UserFeed.class);
					viewLikesIntent.putExtra("sourceUrl", "get_stream_likes");
					viewLikesIntent.putExtra("streamObjectName", "users");
					viewLikesIntent.putExtra("title", String.format("People who like %s's %s", streamItem.getUserName(), streamItem.getStreamType()));
					viewLikesIntent.putExtra("params", params);
					viewLikesIntent.putExtra("emptyText", String.format("Be the first to like %s's %s", streamItem.getUserName(), streamItem.getStreamType()));
					startActivity(viewLikesIntent);

				}

			});


		// Restores the button and hides the spinner that like() showed.
		headerView.findViewById(R.id.like_button).setVisibility(View.VISIBLE);
		headerView.findViewById(R.id.like_spinner).setVisibility(View.GONE);

	}
}
