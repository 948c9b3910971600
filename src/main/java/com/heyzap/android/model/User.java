/*
 * Profile of one account, built from a JSON object or restored from a Parcel, and exposed through
 * UserIdentifier with the username as its key. username, display_name and picture are required in
 * the JSON; each other count and flag is read only when its key is present and otherwise keeps 0
 * or false. Setting the icon URL also creates a WebImage for it, so icon follows iconUrl unless
 * setIcon replaces it. Booleans are parceled as ints, and writeToParcel and readFromParcel must
 * keep the same order.
 */
package com.heyzap.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.WebImage;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable, UserIdentifier {

	private String username;
	private String displayName;

	private SmartImage icon;
	
	/**
	 * Resource id of the default user photo drawable.
	 */
	public static final int FALLBACK_DRAWABLE = R.drawable.default_user_photo;

	private String iconUrl;
	private String pictureBig;

	protected int followingCount = 0;
	protected int followersCount = 0;
	protected int badgesCount = 0;
	protected int checkinsCount = 0;
	protected int gamesPlayingCount = 0;
	/**
	 * Filled from the "mayor_count" key in the JSON constructor.
	 */
	protected int bossCount = 0;
	protected boolean isFollowing = false;
	protected boolean isFollower = false;
	private boolean isPrivate;
	private boolean followRequested;

	/**
	 * Rebuilds a User through the Parcel constructor, as Parcel.readParcelable does in StreamItem.
	 */
	public static final Creator<User> CREATOR = new Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

    public User(JSONObject jsonData) throws JSONException {

		// These three getString calls throw JSONException when a key is missing, so the whole User
		// fails; StreamItem catches that and keeps a null user.
		username = jsonData.getString("username");
		displayName = jsonData.getString("display_name");
		setIconUrl(jsonData.getString("picture"));

		if (jsonData.has("following"))
			followingCount = jsonData.getInt("following");
		if (jsonData.has("followers"))
			followersCount = jsonData.getInt("followers");
		if (jsonData.has("badges"))
			badgesCount = jsonData.getInt("badges");
		if (jsonData.has("checkins"))
			checkinsCount = jsonData.getInt("checkins");
		if (jsonData.has("big_picture"))
			pictureBig = jsonData.getString("big_picture");
		if (jsonData.has("is_following"))
			isFollowing = jsonData.getBoolean("is_following");
		if (jsonData.has("is_follower"))
			isFollower = jsonData.getBoolean("is_follower");
		if (jsonData.has("mayor_count"))
			bossCount = jsonData.getInt("mayor_count");
		if (jsonData.has("is_private"))
			isPrivate = jsonData.getBoolean("is_private");
		if (jsonData.has("follow_requested"))
			followRequested = jsonData.getBoolean("follow_requested");
		
		// The else branch sets the same 0 the field already starts with, so a missing key leaves
		// the count at 0.
		if (jsonData.has("games_playing"))
			gamesPlayingCount = jsonData.getInt("games_playing");
		else
			gamesPlayingCount = 0;
	}

    public User(Parcel parcel) {
        readFromParcel(parcel);
    }

    private void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        // Each call makes a new WebImage, including the one from readFromParcel, so a restored
        // User gets a fresh image object for the same URL.
        this.icon = new WebImage(iconUrl);
    }

    public String getDisplayName() {
        return displayName;
    }

    public SmartImage getIcon() {
        return icon;
    }
    
    public boolean isFollowRequested() {
    	return followRequested;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPictureBig() {
        return pictureBig;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public int getBadgesCount() {
        return badgesCount;
    }

    public int getCheckinsCount() {
        return checkinsCount;
    }

    public int getBossCount() {
        return bossCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public int getGamesPlayingCount() {
        return gamesPlayingCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(displayName);
        dest.writeString(iconUrl);
        dest.writeString(pictureBig);
        dest.writeInt(followingCount);
        dest.writeInt(followersCount);
        dest.writeInt(badgesCount);
        dest.writeInt(checkinsCount);
        // Booleans are written as 1 or 0; readFromParcel treats any value other than 1 as false.
        dest.writeInt(isFollowing ? 1 : 0);
        dest.writeInt(isFollower ? 1 : 0);
        dest.writeInt(gamesPlayingCount);
        dest.writeInt(bossCount);
        dest.writeInt(isPrivate ? 1 : 0);
        dest.writeInt(followRequested ? 1 : 0);

    }

    /**
     * Reads in exactly the writeToParcel order; swapping two int reads would silently exchange
     * counts or flags.
     */
    public void readFromParcel(Parcel in) {
        username = in.readString();
        displayName = in.readString();
        setIconUrl(in.readString());
        pictureBig = in.readString();
        followingCount = in.readInt();
        followersCount = in.readInt();
        badgesCount = in.readInt();
        checkinsCount = in.readInt();

        isFollowing = (in.readInt() == 1) ? true : false;
        isFollower = (in.readInt() == 1) ? true : false;
        gamesPlayingCount = in.readInt();
        bossCount = in.readInt();
        isPrivate = (in.readInt() == 1) ? true : false;
        followRequested = (in.readInt() == 1) ? true : false;

    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public boolean isFollower() {
        return isFollower;
    }
    
    public boolean isPrivate() {
    	return isPrivate;
    }

	@Override
	public String getKey() {
		return username;
	}

	@Override
	public String getMethod() {
		return "heyzap";
	}
	
	@Override
	public String toString() {
		// Appends the identity fields and follow flags to Object's default class-and-hash text.
		return super.toString() + String.format(" username:%s  displayName:%s  isFollowing:%b  isFollower:%b  isPrivate:%b", username, displayName, isFollowing, isFollower, isPrivate);
	}

	/**
	 * A User never reports new messages; the count is fixed at 0.
	 */
	public int getNewMessagesCount() {
		return 0;
	}
    public void setIsFollowing(boolean following) {
        isFollowing = following;
    }
    
    public void setIsPrivate(boolean priv) {
    	isPrivate = priv;
    }
    public void setIsFollowRequested(boolean followRequested) {
    	this.followRequested = followRequested;
    }

    /**
     * Replaces the image without touching iconUrl, so after a parcel round trip the image is
     * rebuilt from iconUrl instead.
     */
    public void setIcon(SmartImage icon) {
        this.icon = icon;
    }
}
