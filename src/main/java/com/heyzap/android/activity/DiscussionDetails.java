/*
 * Displays a single discussion thread and lets the user reply. parseExtras stores the stream item
 * and installs a transformer that drops entries with a "discussion_body". The list header and the
 * post parameters both read that item, so they depend on parseExtras having set it. Replies go to
 * the "stream_comment" endpoint with the item's stream id added to the base parameters.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.heyzap.android.model.DiscussionStreamItem;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.DiscussionDetailsHeader;
import com.heyzap.android.view.WebFeedView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionDetails extends PostableFeed {
	
	private DiscussionStreamItem tip;

	@Override
	public View generateListHeaderView() {
		return new DiscussionDetailsHeader(this, tip);

	}
	
	@Override
	public HeyzapRequestParams getPostParams(String message) {
		// Adds the thread's id to the parameters built by PostableFeed, so the comment is attached
		// to this stream item.
		HeyzapRequestParams result = super.getPostParams(message);
		result.put("stream_item_id", String.valueOf(tip.getStreamId()));
		return  result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//Setup discussions-specific variables
		setPostEndpoint("stream_comment");

		// The background drawable is cleared before the white colour is set.
		getRootView().setBackgroundDrawable(null);
		getRootView().setBackgroundColor(Color.WHITE);
		((View) getPostForm().getParent()).setBackgroundResource(android.R.drawable.bottom_bar);
	}
	
	@Override
	public void parseExtras(Bundle extras) {
		super.parseExtras(extras);

		// Stored here because the header view, the post parameters and the click handlers all read
		// it.
		tip = extras.getParcelable("streamItem");
		
		Logger.debug("RUNNING parseExtras in DiscussionDetails");
		
        // Set on the inherited webFeedViewParams, so it takes effect for whichever feed load uses
        // those params.
        webFeedViewParams.streamTransformer = new WebFeedView.StreamTransformer() {
			
			@Override
			public JSONArray transformStream(JSONArray stream, int page) throws JSONException {
				Logger.debug("INSIDE transformStream");		
				List<JSONObject> result = new LinkedList<JSONObject>();
				
				for (int i = 0; i < stream.length(); i++) {
					JSONObject object = stream.getJSONObject(i);
					// Example: entries [{id:1}, {id:2, discussion_body:"x"}] yield only [{id:1}].
					if (!object.has("discussion_body"))
						result.add(object);
					else
						Logger.debug("Found bad one");
				}
				
				JSONArray returnVal = new JSONArray();
				for (JSONObject object : result) {
					returnVal.put(object);
				}
				
				return returnVal;
			}
		};
	}
	
	/**
	 * Both click handlers start their detail screen from the view's context, using the game or
	 * user from the stored stream item.
	 */
	public void onGameClick(View v) {
		Intent intent = new Intent(v.getContext(), GameDetails.class);
		intent.putExtra("game", tip.getGame());
		v.getContext().startActivity(intent);	
	}
	
	public void onUserClick(View v) {
		Intent intent = new Intent(v.getContext(), UserDetails.class);
		intent.putExtra("user", tip.getUser());
		v.getContext().startActivity(intent);	
	}
}
