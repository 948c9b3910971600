/*
 * Holds one badge parsed from a server JSON object and lets it cross Android component boundaries
 * as a Parcelable. The JSON constructor fills the name, icon URL and clue, plus the completion
 * message and achieved flag when present. writeToParcel and readFromParcel move the same five
 * fields in the same order, so the two must always be changed together.
 */
package com.heyzap.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.heyzap.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Badge implements Parcelable {
  public static final int      FALLBACK_DRAWABLE = R.drawable.blank_badge;
  public static final Parcelable.Creator<Badge> CREATOR = new Parcelable.Creator<Badge>() {
    public Badge createFromParcel(Parcel parcel) {
      return new Badge(parcel);
    }

    public Badge[] newArray(int size) {
      return new Badge[size];
    }

  }


  ;

  private String               completeMessage,
      name,
      iconUrl,
      clue;
  private boolean achieved = false; // Whether the badge has been earned by the user it was requested for

  public Badge(Parcel parcel) {
    readFromParcel(parcel);
  }

  /**
   * The name, icon and clue keys are required and throw JSONException when absent;
   * complete_message and achieved are optional, leaving null and false.
   */
  public Badge(JSONObject data) throws JSONException {
    name = data.getString("name");
    iconUrl = data.getString("icon");
    if(data.has("complete_message")) {
      completeMessage = data.getString("complete_message");
    }
    clue = data.getString("clue");

    if(data.has("achieved")) {
      achieved = data.getBoolean("achieved");
    }

  }

  public int describeContents() {
    return 0;
  }

  public String getClue() {
    return clue;
  }

  public String getCompleteMessage() {
    return completeMessage;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public String getName() {
    return name;
  }

  public boolean hasAchieved() {
    return achieved;
  }

  public void readFromParcel(Parcel parcel) {
    name = parcel.readString();
    iconUrl = parcel.readString();
    completeMessage = parcel.readString();
    clue = parcel.readString();
    // Any value other than 1 reads as false, matching the 1 or 0 that writeToParcel writes.
    achieved = (parcel.readInt() == 1 ? true : false);

  }

  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(name);
    parcel.writeString(iconUrl);
    parcel.writeString(completeMessage);
    parcel.writeString(clue);
    parcel.writeInt(achieved ? 1 : 0);
  }

}
