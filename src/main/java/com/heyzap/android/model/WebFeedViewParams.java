/*
 * Mutable set of settings for a WebFeedView that can be passed between components as a Parcel. The
 * public constructor sets 20 items per page and empty request params, and every field stays public
 * for callers to adjust. Only some fields cross the parcel: invertFeed, onResponseListener and
 * streamTransformer are not written, so a restored copy has false or null for them.
 */
package com.heyzap.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.view.WebFeedView;

public class WebFeedViewParams implements Parcelable {
	public Class feedletteClass;
	public boolean forceFeedletteClass = false;
	public Class firstFeedletteClass;
	public Class clickIntentClass;
	/**
	 * Defaults to "stream"
	 */
	public String streamObjectName;
	public String emptyText;
	
	public boolean invertFeed = false;
	
	public String endpoint;
	public HeyzapRequestParams urlParams;
	public int itemsPerPage;	
	public Bundle savedInstanceState;
	public WebFeedView.OnResponseListener onResponseListener;
	public boolean isPaginated = true;
	public WebFeedView.StreamTransformer streamTransformer;
	
	
	public WebFeedViewParams() {
		itemsPerPage = 20;
		urlParams = new HeyzapRequestParams();
		streamObjectName = "stream";
	}
	

	/**
	 * Fields are read in writeToParcel order; the first itemsPerPage value is replaced by the
	 * parceled one a few lines later.
	 */
	private WebFeedViewParams(Parcel in) {
		itemsPerPage = 20;
		// Class objects travel through writeSerializable because Class implements Serializable; a
		// null class is written and read back as null.
		feedletteClass = (Class)in.readSerializable();
		forceFeedletteClass = (in.readInt() == 1);
		firstFeedletteClass = (Class)in.readSerializable();
		clickIntentClass = (Class)in.readSerializable();
		streamObjectName = in.readString();
		emptyText = in.readString();
		endpoint = in.readString();
		itemsPerPage = in.readInt();
		// A null loader makes Parcel fall back to its default class loader for the Bundle.
		savedInstanceState = in.readParcelable(null);
		urlParams = in.readParcelable(HeyzapRequestParams.class.getClassLoader());
		// isPaginated travels as a one-element boolean array, matching writeToParcel.
		boolean[] b = new boolean[1];
		in.readBooleanArray(b);
		isPaginated = b[0];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(feedletteClass);
		dest.writeInt(forceFeedletteClass ? 1 : 0);
		dest.writeSerializable(firstFeedletteClass);
		dest.writeSerializable(clickIntentClass);
		dest.writeString(streamObjectName);
		dest.writeString(emptyText);
		dest.writeString(endpoint);
		dest.writeInt(itemsPerPage);
		dest.writeParcelable(savedInstanceState, flags);
		dest.writeParcelable(urlParams, flags);
		dest.writeBooleanArray(new boolean[] {isPaginated});
	}

	
	public static final Parcelable.Creator<WebFeedViewParams> CREATOR = new Parcelable.Creator<WebFeedViewParams>() {
	   public WebFeedViewParams createFromParcel(Parcel in) {
	       return new WebFeedViewParams(in);
	   }
	
	   public WebFeedViewParams[] newArray(int size) {
	       return new WebFeedViewParams[size];
	   }
	};

}
