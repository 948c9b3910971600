package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An interface that pulls an image from wherever it lives.
 *
 */
public interface SmartImage {
	
	/**
	 * Pulls and returns a bitmap from wherever it lives. All exceptions should be swallowed and null returned.
	 * 
	 * @param context for accessing content resolvers and whatnot.
	 * @return bitmap, if possible. If not, null.
	 */
	public Bitmap getBitmap(Context context);
	
	/**
	 * A unique key for this object, for caching and stuff.
	 */
	public String getImageKey();
}
