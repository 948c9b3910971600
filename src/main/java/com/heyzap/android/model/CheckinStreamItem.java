/*
 * Represents a user's check-in at a game as a stream item, and is the base that
 * DiscussionStreamItem extends. It parses the user, game, message and boss flag from JSON and
 * exposes them through the StreamItem getters. Clicks go to either the user's profile or the
 * game's details through two cached listeners. The boss flag changes both the headline wording and
 * the sticker. Fields are protected so the subclass can reuse them, including the cached headline.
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
import com.heyzap.android.activity.GameDetails;
import com.heyzap.android.activity.UserDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckinStreamItem extends StreamItem {

  public static final Parcelable.Creator<CheckinStreamItem> CREATOR = new Parcelable.Creator<CheckinStreamItem>() {
    public CheckinStreamItem createFromParcel(Parcel parcel) {
      return new CheckinStreamItem(parcel);
    }
    public CheckinStreamItem[] newArray(int size) {
      return new CheckinStreamItem[size];
    }
  };

  protected Game   game;
  protected String message;
  protected User   user;

  protected boolean newBoss;

  protected Spannable headline;

  protected OnClickListener userClickListener;
  protected OnClickListener gameClickListener;

  /**
   * Leaves every field null or false, so getters that dereference user or game fail until those
   * fields are set.
   */
  public CheckinStreamItem() {}

  /**
   * The user, game, message and new_mayor keys are all required. The server's new_mayor flag is
   * stored as newBoss.
   */
  public CheckinStreamItem(JSONObject data) throws JSONException {
    super(data);

    user = new User(data.getJSONObject("user"));
    game = new Game(data.getJSONObject("game"));

    message = data.getString("message");
    newBoss = data.getBoolean("new_mayor");
  }

  public CheckinStreamItem(Parcel parcel) {
    readFromParcel(parcel);
  }

  public int describeContents() {
    return 0;
  }

  /**
   * The action area shows the game, so it opens GameDetails rather than the user's profile.
   */
  public OnClickListener getActionClickListener() {
    return getGameClickListener();
  }

  public String getActionDetails() {
    return message;
  }

  public String getActionPicture() {
    return game.getIconUrl();
  }

  public int getActionPictureFallback() {
    return R.drawable.games_tab_icon;
  }

  @Override
  public String getActionTitle() {
    return game.getName();
  }

  /**
   * The headline is built once and cached, and its wording depends on newBoss. Only the display
   * name is coloured, from index 0 to its length.
   */
  public Spannable getHeadline() {
    if (headline == null) {
      if (newBoss) {
        headline = new SpannableString(user.getDisplayName() + " checked in and became The Boss!");
      } else {
        headline = new SpannableString(user.getDisplayName() + " just checked in!");
      }
      headline.setSpan(new ForegroundColorSpan(LINK_COLOR), 0, user.getDisplayName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return headline;
  }

  public OnClickListener getHeadlineClickListener() {
    return getUserClickListener();
  }

  /**
   * Same lazy single instance as the game listener, shared by the headline and the primary
   * picture.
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

  public String getPrimaryPicture() {
    return user.getIconUrl();
  }

  public OnClickListener getPrimaryPictureClickListener() {
    return getUserClickListener();
  }

  public int getPrimaryPictureFallback() {
    return R.drawable.default_user_photo;
  }

  /**
   * Returns a boxed Integer so that a plain check-in can report no sticker as null; only a new
   * boss gets the mayorship drawable.
   */
  public Integer getStickerID() {
    if (newBoss) {
      return R.drawable.mayorship;
    } else {
      return null;
    }
  }

  public String getStreamType() {
    return "checkin";
  }

  public User getUser() {
    return user;
  }

  /**
   * Created on first use and reused. The listener reads the game field when clicked, not when
   * created, so a later change to game is seen by clicks.
   */
  private OnClickListener getGameClickListener() {
    if (gameClickListener == null) {
      gameClickListener = new OnClickListener() {
        public void onClick(View v) {
          Intent intent = new Intent(v.getContext(), GameDetails.class);
          intent.putExtra("game", game);
          v.getContext().startActivity(intent);
        }
      };
    }
    return gameClickListener;
  }

  /**
   * The order is superclass fields, user, game, message, then newBoss, where any nonzero int
   * reads as true. DiscussionStreamItem reads its own fields after these.
   */
  public void readFromParcel(Parcel parcel) {
    super.readFromParcel(parcel);

    user = parcel.readParcelable(User.class.getClassLoader());
    game = parcel.readParcelable(Game.class.getClassLoader());

    message = parcel.readString();

    newBoss = parcel.readInt() == 0 ? false : true;
  }

  /**
   * newBoss goes out as 1 or 0. The cached headline and listeners are not written; after
   * unparceling they are rebuilt lazily on first use.
   */
  public void writeToParcel(Parcel parcel, int flags) {
    super.writeToParcel(parcel, flags);

    parcel.writeParcelable(user, flags);
    parcel.writeParcelable(game, flags);

    parcel.writeString(message);

    parcel.writeInt(newBoss ? 1 : 0);
  }

}
