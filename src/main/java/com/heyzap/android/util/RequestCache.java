/*
 * Stores request results as strings in a disk-backed cache, keyed by namespace and key and
 * prefixed with the insertion time in milliseconds. find() splits the stored text back into that
 * time and the data.
 */
package com.heyzap.android.util;

import android.content.Context;

import com.heyzap.android.HeyzapApplication;

public class RequestCache extends AndroidCache {
	static private RequestCache _instance = null;
	
	static public RequestCache instance() {
		
		if(_instance == null) {
			_instance = new RequestCache(HeyzapApplication.getContext());
		}
		
		return _instance;
	}
	
	public RequestCache(Context c) {
		super(c);

		enableDiskCache("request_cache");
		// 20160 minutes is 14 days.
		setExpirationInMinutes(20160);
	}

	protected String getKey(String namespace, String key) {
		return String.format("%s::%s", namespace, key);
	}

	public void insert(String namespace, String key, String data) {
		String cacheData = String.format("%d::%s", System.currentTimeMillis(), data);

		put(getKey(namespace, key), cacheData.getBytes());		
	}


	public CachedResponse find(String namespace, String key) {
		byte[] result = get(getKey(namespace, key));

		if(result == null) {
			return null;
		}

		// The limit of 2 keeps any "::" inside the data: "5::a::b" gives time 5 and data "a::b".
		String[] parts = new String(result).split("::", 2);
		
		if (parts.length < 2) {
			return null;
		}
		
		return new CachedResponse(parts[1], Long.valueOf(parts[0]));
	}

}
