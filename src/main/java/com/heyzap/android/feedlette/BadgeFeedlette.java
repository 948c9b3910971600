/*
 * A stream feed row whose content is a BadgeStreamItem parsed from the given JSON. A JSONException
 * propagates to the caller.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.model.BadgeStreamItem;

import org.json.JSONException;
import org.json.JSONObject;

public class BadgeFeedlette extends StreamFeedlette {

	public BadgeFeedlette(JSONObject jsonObject) throws JSONException {
		super();
		setStreamItem(new BadgeStreamItem(jsonObject));
	}
}
