/*
 * Adapts a badge award to the stream item shape, supplying the headline text, pictures, fallbacks
 * and click handlers for a stream row. The JSON constructor builds the nested User and Badge from
 * the "user" and "badge" objects after the StreamItem part. The parcel methods write and read
 * those two after the superclass fields. Every click target shares one lazily created listener
 * that opens UserDetails with the user as an extra.
 */
package com.heyzap.android.model;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;

import com.heyzap.android.R;
import com.heyzap.android.activity.UserDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class BadgeStreamItem extends StreamItem {

  public static final Parcelable.Creator<BadgeStreamItem> CREATOR = new Parcelable.Creator<BadgeStreamItem>() {
    public BadgeStreamItem createFromParcel(Parcel parcel) {
      return new BadgeStreamItem(parcel);
    }
    public BadgeStreamItem[] newArray(int size) {
      return new BadgeStreamItem[size];
    }
  };

  private Badge    badge;
  private User     user;

  private Spannable headline;

  private OnClickListener userClickListener;

  public BadgeStreamItem(JSONObject data) throws JSONException {
    super(data);

    user = new User(data.getJSONObject("user"));
    badge = new Badge(data.getJSONObject("badge"));
  }

  /**
   * Relies on readFromParcel for every field, including those of StreamItem.
   */
  public BadgeStreamItem(Parcel parcel) {
    readFromParcel(parcel);
  }

  public int describeContents() {
    return 0;
  }

  /**
   * The action area shows the badge, but a click opens the earner's profile because it reuses the
   * user listener.
   */
  public OnClickListener getActionClickListener() {
    return getUserClickListener();
  }

  @Override
  public String getActionDetails() {
    return null;
  }

  @Override
  public String getActionPicture() {
    return badge.getIconUrl();
  }

  @Override
  public int getActionPictureFallback() {
    return R.drawable.blank_badge;
  }

  @Override
  public String getActionTitle() {
    return badge.getName();
  }

  /**
   * Built on first call and cached. For a display name "Ann" the text is "Ann just got a new
   * badge!" and only characters 0 to 3 get LINK_COLOR.
   */
  public Spannable getHeadline() {
    if (headline == null) {
      headline = new SpannableString(user.getDisplayName() + " just got a new badge!");
      headline.setSpan(new ForegroundColorSpan(LINK_COLOR), 0, user.getDisplayName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return headline;
  }

  public OnClickListener getHeadlineClickListener() {
    return getUserClickListener();
  }

  /**
   * Created once per item and then reused, so the headline, primary picture and action area all
   * share the same instance.
   */
  private OnClickListener getUserClickListener() {
    if (userClickListener == null) {
      userClickListener = new OnClickListener() {
        public void onClick(View v) {
          Intent intent = new Intent(v.getContext(), UserDetails.class);
          intent.putExtra("user", user);
          v.getContext().startActivity(intent);
        }
      };
    }
    return userClickListener;
  }

  @Override
  public String getPrimaryPicture() {
    return user.getIconUrl();
  }

  @Override
  public OnClickListener getPrimaryPictureClickListener() {
    return getUserClickListener();
  }

  @Override
  public int getPrimaryPictureFallback() {
    return R.drawable.default_user_photo;
  }

  @Override
  public String getStreamType() {
    return "new badge";
  }

  public void readFromParcel(Parcel parcel) {
    super.readFromParcel(parcel);

    // These reads must follow writeToParcel's order, user then badge, each with its own class
    // loader.
    user = parcel.readParcelable(User.class.getClassLoader());
    badge = parcel.readParcelable(Badge.class.getClassLoader());
  }

  public void writeToParcel(Parcel parcel, int flags) {
    super.writeToParcel(parcel, flags);

    parcel.writeParcelable(user, flags);
    parcel.writeParcelable(badge, flags);
  }

}
