/*
 * Stores bitmaps as PNG bytes in an AndroidCache that uses both memory and disk, with entries
 * expiring after 20160 minutes.
 */
package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.heyzap.android.util.AndroidCache;

import java.io.ByteArrayOutputStream;

public class WebImageCache extends AndroidCache{
	
	public WebImageCache(Context context) {
		super(context);
		this.enableMemoryCache();
		this.enableDiskCache("web_image_cache");
		this.setExpirationInMinutes(20160); // 2 weeks
	}
	
	public Bitmap getBitmap(String key) {
		byte[] data = super.get(key);
		// A miss or an expired entry gives null rather than a bitmap.
		if (data == null) return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	
	public void put(String key, Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so Bitmap.compress ignores the quality value 13.
		bitmap.compress(Bitmap.CompressFormat.PNG, 13, stream);
		super.put(key, stream.toByteArray());
	}

}
