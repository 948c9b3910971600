package com.heyzap.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response body read back from RequestCache, with the time it was stored.
 */
public class CachedResponse {
    private String data;
    private long timestamp;

    public CachedResponse(String data, long timestampMillis) {
        this.data = data;
        this.timestamp = timestampMillis;
    }

    /**
     * Null when the stored body is not a JSON object.
     */
    public JSONObject response() {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Seconds since the response was stored. A timestamp in the future counts as 0.
     */
    public long age() {
        return Math.max(0, (System.currentTimeMillis() - timestamp) / 1000);
    }
}
