/*
 * Represents a user from an outside service as a UserIdentifier, built from a JSON object whose
 * method, key, display_name and icon_url entries are all required. Each call to getIcon makes a
 * new WebImage from iconUrl.
 */
package com.heyzap.android.model;

import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.WebImage;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalUser implements UserIdentifier {

    private String displayName;
    private String iconUrl;
    private String key;
    private String method;

    public ExternalUser(JSONObject data) throws JSONException {
      method = data.getString("method");
      key = data.getString("key");
      displayName = data.getString("display_name");
      iconUrl = data.getString("icon_url");
    }

    @Override
    public String getDisplayName() {
      return displayName;
    }
    
    @Override
    public SmartImage getIcon() {
      return new WebImage(iconUrl);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getMethod() {
      return method;
    }
}
