/*
 * Presents a discussion thread that a user started as a stream item, building on the check-in
 * item's user, game and message. It adds the topic, an optional first comment, participant face
 * URLs and a commentator count, and overrides the headline and the stream type. Its parcel methods
 * append these four fields after the check-in fields.
 */
package com.heyzap.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.heyzap.android.util.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionStreamItem extends CheckinStreamItem {

  public static final Parcelable.Creator<DiscussionStreamItem> CREATOR = new Parcelable.Creator<DiscussionStreamItem>() {
    public DiscussionStreamItem createFromParcel(Parcel parcel) {
      return new DiscussionStreamItem(parcel);
    }

    public DiscussionStreamItem[] newArray(int size) {
      return new DiscussionStreamItem[size];
    }
  };

  private int commentators;
  public List<String> faceUrls;
  public String firstComment;
  
  public String topic;

  public DiscussionStreamItem(JSONObject data) throws JSONException {
    super(data);

    // The topic comes from the same message key that the superclass already stored as message. The
    // faces and commentators keys are required; first_comment is optional and otherwise stays
    // null.
    this.topic = data.getString("message");
    if (data.has("first_comment")) {
      this.firstComment = data.getString("first_comment");
    }
    this.faceUrls = Utils.toArrayList(data.getJSONArray("faces"));
    this.commentators = data.getInt("commentators");
  }

  public DiscussionStreamItem(Parcel parcel) {
    readFromParcel(parcel);
  }

  public List<String> getFaceUrls() {
    return this.faceUrls;
  }

  public String getFirstComment() {
    return this.firstComment;
  }

  public Game getGame() {
    return this.game;
  }

  public String getGamePicture() {
    return this.game.getIconUrl();
  }

  /**
   * Replaces the check-in wording and ignores newBoss; the cached headline field is the inherited
   * one.
   */
  public Spannable getHeadline() {
    if (this.headline == null) {
      headline = new SpannableString(user.getDisplayName() + " started a new discussion");
      this.headline.setSpan(new ForegroundColorSpan(LINK_COLOR), 0, user.getDisplayName().length(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    return this.headline;
  }

  public String getPostedBy() {
    return "Started by " + user.getDisplayName();
  }

  @Override
  public String getStreamType() {
    return "tip";
  }

  public String getTopic() {
    return this.topic;
  }

  /**
   * With 3 commentators the result is "3 people, " followed by the when text. Only a count of
   * exactly 1 uses "person", so 0 also gives "people".
   */
  public String getWhoWhen() {
    return String.format("%d %s, %s", this.commentators, (this.commentators == 1) ? "person"
        : "people", super.getWhen());
  }

  /**
   * Runs after the check-in fields are read. The order is topic, firstComment, faceUrls,
   * commentators, matching writeToParcel.
   */
  public void readFromParcel(Parcel parcel) {
    super.readFromParcel(parcel);
    this.topic = parcel.readString();
    this.firstComment = parcel.readString();
    // Reads back the list that writeList produced, using String's class loader for the elements.
    this.faceUrls = parcel.readArrayList(String.class.getClassLoader());
    this.commentators = parcel.readInt();
  }

  public void writeToParcel(Parcel parcel, int flags) {
    super.writeToParcel(parcel, flags);
    parcel.writeString(this.topic);
    parcel.writeString(this.firstComment);
    parcel.writeList(this.faceUrls);
    parcel.writeInt(this.commentators);
  }

}
