/*
 * A stream feed row whose content is a CheckinStreamItem parsed from the given JSON. A
 * JSONException propagates to the caller.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.model.CheckinStreamItem;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckinFeedlette extends StreamFeedlette {

	public CheckinFeedlette(JSONObject jsonObject) throws JSONException {
		super();
		setStreamItem(new CheckinStreamItem(jsonObject));
	}

}
