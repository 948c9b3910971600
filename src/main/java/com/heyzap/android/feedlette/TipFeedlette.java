/*
 * Builds a stream row for a discussion tip. The JSON is wrapped in a DiscussionStreamItem, and
 * setStreamItem sends clicks to DiscussionDetails when the item's stream type is "tip". The extras
 * then describe a comment feed for that item: get_stream_comments for its stream id with
 * discussion set to true, stream object "comments", each entry shown by CommentStreamFeedlette,
 * and a prompt when the feed is empty. The same params object goes under two extra keys.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.model.DiscussionStreamItem;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TipFeedlette extends StreamFeedlette {

	public TipFeedlette(JSONObject streamItemData) throws JSONException {
		DiscussionStreamItem streamItem = new DiscussionStreamItem(streamItemData);
		setStreamItem(streamItem);
		
        WebFeedViewParams params = new WebFeedViewParams();
        params.urlParams.put("stream_item_id", String.valueOf(streamItem.getStreamId()));
        params.urlParams.put("discussion", "true");
        
        params.endpoint = "get_stream_comments";
        params.emptyText = "Be the first to reply!";
        params.streamObjectName = "comments";
		
        params.feedletteClass = CommentStreamFeedlette.class;

        Logger.log("duscusssion", params.urlParams);
		
	    // The game must be non-null for the title. For example, a game named "Chess" gives "Chess
	    // Discussion".
	    getExtras().putString("title", String.format("%s Discussion", streamItem.getGame().getName()));
	    getExtras().putParcelable("streamItem", streamItem);
	    getExtras().putParcelable("webFeedViewParams", params);
	    getExtras().putParcelable("params", params);
	}
}
