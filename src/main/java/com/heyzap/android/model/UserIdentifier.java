/*
 * Common view of a user: display name, icon, key and method.
 */
package com.heyzap.android.model;

import com.heyzap.android.image.SmartImage;

public interface UserIdentifier {
	public String getDisplayName();
	public SmartImage getIcon();
	public String getKey();
	public String getMethod();
}
