/*
 * Parses the new_badges array of a server reply into Badge objects and bumps the current user's
 * badge count once per badge parsed.
 */
package com.heyzap.android.util;

import com.heyzap.android.model.Badge;
import com.heyzap.android.model.CurrentUser;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BadgeQueue {
    public static LinkedList<Badge> pullBadgesFromJSON(JSONObject response) {
        LinkedList<Badge> gotBadges = new LinkedList<Badge>();
        // A reply without new_badges gives an empty list. A JSON error partway through the array
        // is printed and stops parsing, so the method returns the badges read before it, and
        // counts already added stay.
        if (response.has("new_badges")) {
            try {
                JSONArray badges_json = response.getJSONArray("new_badges");
                for (int i = 0; i < badges_json.length(); i++) {
                    gotBadges.add(new Badge(badges_json.getJSONObject(i)));
                    CurrentUser.get().incrementBadges();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return gotBadges;
    }
}
