package com.heyzap.android.net;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.heyzap.android.util.Base64;
import com.loopj.android.http.RequestParams;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class HeyzapRequestParams extends RequestParams implements Parcelable {

	/**
	 * Reads the layout written by writeToParcel: string params under "paramsBundle", then subclass
	 * data through loadExtraData. Only urlParams survive a parcel round trip.
	 */
	private HeyzapRequestParams(Parcel in) {
		this();
		Bundle bundle = Bundle.CREATOR.createFromParcel(in);
		Bundle params = bundle.getBundle("paramsBundle");
		for (String key : params.keySet()) {
			urlParams.put(key, params.getString(key));
		}
		loadExtraData(bundle);
	}

	public HeyzapRequestParams(Map<String, String> source) {
		super(source);
	}

	public HeyzapRequestParams(String key, String value) {
		super(key, value);
	}

	public HeyzapRequestParams() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Builds a cache key from the encoded key=value pairs of the param string, sorted.
	 */
	public String getCacheKey() {
		// Sorting whole pairs makes the key independent of param order, so "b=2&a=1" and "a=1&b=2"
		// both give "a=1&b=2", while "a=2&b=1" keeps a key of its own. Encoding keeps '&' out of
		// keys and values.
		String[] sorted = getParamString().split("&");
		Arrays.sort(sorted);
		return TextUtils.join("&", sorted);
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle paramsBundle = new Bundle();
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
        	paramsBundle.putString(entry.getKey(), entry.getValue());
        }
        
        Bundle superBundle = new Bundle();
        superBundle.putBundle("paramsBundle", paramsBundle);
        
        // Runs after "paramsBundle" is stored, so a subclass writing that key replaces the params.
        saveExtraData(superBundle);
        
	    superBundle.writeToParcel(dest, flags);
	}
	
	public void loadExtraData(Bundle bundle) {}
	
	public void saveExtraData(Bundle bundle) {}
	
	/**
	 * Stores the value gzipped and Base64-encoded without line breaks, under key + "_gz64". The
	 * value's bytes use the platform default charset.
	 */
	public void putCompressible(String key, String value) throws IOException{
		//Create a temporary output stream
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		//Wrap the output stream with a gz output stream
		BufferedOutputStream gzipOut = new BufferedOutputStream(
				new GZIPOutputStream(out), 2048);

		//Write our data to the gz output stream
		gzipOut.write(value.getBytes());
		// close must come before toByteArray: it flushes the buffer and writes the gzip trailer.
		gzipOut.close();
		
		//Now add our data to the params
		put(key+"_gz64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
		
		out.close();
	}

	/**
	 * Creates instances from a Parcel.
	 */
	public static final Parcelable.Creator<HeyzapRequestParams> CREATOR = new Parcelable.Creator<HeyzapRequestParams>() {
		@Override
		public HeyzapRequestParams createFromParcel(Parcel in) {
			return new HeyzapRequestParams(in);
		}

		@Override
		public HeyzapRequestParams[] newArray(int size) {
			return new HeyzapRequestParams[size];
		}
	};

}
