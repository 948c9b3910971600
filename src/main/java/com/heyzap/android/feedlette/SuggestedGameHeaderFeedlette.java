/*
 * Shows the suggested-game row with the header layout, and marks it as a header so its clicks log
 * the header-row analytics event.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestedGameHeaderFeedlette extends SuggestedGameFeedlette {
	public SuggestedGameHeaderFeedlette(JSONObject data) throws JSONException {
		super(R.layout.suggested_game_header_feedlette, data);
		
		isHeader = true;
	}
}
