/*
 * Maps a feed item's action string to the matching feedlette subclass, and passes the whole JSON
 * object to that subclass's constructor.
 */
package com.heyzap.android.feedlette;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedletteFactory {

	public static Feedlette getFeedlette(JSONObject data, JSONObject metadata) {
		Feedlette feedlette = null;

		// A missing action field, or a JSONException from a constructor, is printed and swallowed.
		// The caller then gets null, as it also does for an action with no case here, such as
		// "foo".
		try {
			String action = data.getString("action");
			
			if (action.equals("checkin")) {
			  feedlette = new CheckinFeedlette(data);
			} 
			else if (action.equals("tip")) {
			  feedlette = new TipFeedlette(data);
			} 
			else if (action.equals("badge")) {
			  feedlette = new BadgeFeedlette(data);
			} 
			else if (action.equals("divider")) {
			  feedlette = new DividerFeedlette(data);
			} 
			else if (action.equals("game")) {
			  feedlette = new GameFeedlette(data);
			} 
			else if (action.equals("promotion")) {
			  feedlette = new PromotionFeedlette(data);
			} 
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return feedlette;
	}
}
