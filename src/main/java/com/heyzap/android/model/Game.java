/*
 * Game extends Package with the store and social details the server returns for one app: player
 * counts, faces, the top player ("mayor"/boss), screenshots, price and a recommendation reason. A
 * Game is built from server JSON, from a Parcel, or from only a package name. Being Parcelable
 * lets a Game travel in Intent extras, as launchCheckinForm does when it hands itself to
 * CheckinForm. writeToParcel and readFromParcel must list the fields in exactly the same order and
 * with the same types, or every field after the first mismatch is read wrongly.
 */
package com.heyzap.android.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.heyzap.android.R;
import com.heyzap.android.activity.CheckinForm;
import com.heyzap.android.image.BitmapImage;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits packageName, name and the lazily loaded installed-app icon bitmap from Package; the
 * name set here takes precedence over the package manager label.
 */
public class Game extends Package implements Parcelable {

    private SmartImage icon;
    private String author;
    private String bannerUrl;
    private String description;
    private int totalCheckins = 0;
    private int totalTips = 0;
    private int totalFriendsPlaying;
    private boolean bossIsFirstFace;
    private String iconUrl;
    private String logicalPackage;
    private ArrayList<String> playerFaceUrls;
    private String platform;
    private String price;
    private ArrayList<String> screenshots;
    private int totalPlayers = 0;
    private String reasonMessage;
    private boolean inMarket;
    private ArrayList<String> reasonIcons;
    private String reasonType;
    private User bestFriendPlaying;
    private User boss = null;

    /**
     * Used by the Parcel framework to rebuild Games, including the one put into the CheckinForm
     * intent.
     */
    public final static Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {

        public Game createFromParcel(Parcel parcel) {
            return new Game(parcel);
        }

        public Game[] newArray(int size) {
            return new Game[size];
        }
    };
    public static final int FALLBACK_DRAWABLE = R.drawable.games_tab_icon;

    /**
     * Parcel constructor: fields are filled only by readFromParcel, so its read order must match
     * writeToParcel.
     */
    public Game(Parcel parcel) {
        super();
        readFromParcel(parcel);
    }

    public Game(String packageName) {
        super(packageName);
    }

    /**
     * Keys package, name, thumbnail_url, total_players, total_checkins, total_tips,
     * logical_package, in_market and platform are required: a missing one throws JSONException and
     * no Game is built. The other keys are optional and leave their fields null, false or 0 when
     * absent.
     */
    public Game(JSONObject json) throws JSONException {
        super(json.getString("package"));
        name = json.getString("name").trim();
        setIconUrl(json.getString("thumbnail_url"));
        totalPlayers = json.getInt("total_players");

        totalCheckins = json.getInt("total_checkins");
        totalTips = json.getInt("total_tips");

        // logical_package arrives as a number and is stored as text; for example, 42 becomes "42".
        logicalPackage = Integer.toString(json.getInt("logical_package"));
        inMarket = json.getBoolean("in_market");
        platform = json.getString("platform");
        // After JSON construction, screenshots is never null: it stays empty unless
        // screenshot_urls is present.
        screenshots = new ArrayList<String>();

        // The isNull check keeps a JSON null price as a Java null rather than a string.
        if (json.has("price") && !json.isNull("price")) {
            price = json.getString("price");
        }

        if (json.has("faces")) {
            playerFaceUrls = Utils.toArrayList(json.getJSONArray("faces"));
        }

        if (json.has("mayor")) {
            boss = new User(json.getJSONObject("mayor"));
        }

        if (json.has("author_name")) {
            author = json.getString("author_name");
        }

        if (json.has("banner_url")) {
            bannerUrl = json.getString("banner_url");
        }

        if (json.has("total_friends_playing")) {
            totalFriendsPlaying = json.getInt("total_friends_playing");
        }

        if (json.has("best_friend_playing")) {
            bestFriendPlaying = new User(json.getJSONObject("best_friend_playing"));
        }

        if (json.has("description")) {
            description = json.getString("description");
        }

        if (json.has("screenshot_urls")) {
            screenshots.clear();
            JSONArray array = json.getJSONArray("screenshot_urls");
            for (int i = 0; i < array.length(); i++) {
                screenshots.add(array.getString(i));
            }
        }

        if (json.has("boss_is_first_face")) {
            bossIsFirstFace = json.getBoolean("boss_is_first_face");
        }

        // When a reason object is present, its icons, message and type are all required; a missing
        // one throws out of the constructor.
        if (json.has("reason")) {
            JSONObject reason = json.getJSONObject("reason");
            reasonIcons = Utils.toArrayList(reason.getJSONArray("icons"));
            reasonMessage = reason.getString("message");
            reasonType = reason.getString("type");

        }
    }

    /**
     * Keeps icon in step with iconUrl. A null url leaves any existing icon in place.
     */
    private void setIconUrl(String url) {
        iconUrl = url;
        if (iconUrl != null) {
            icon = new WebImage(iconUrl);
        }
    }

    public int describeContents() {
        return 0;
    }

    public String getAuthor() {
        return author;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public User getBestFriendPlaying() {
        return bestFriendPlaying;
    }

    public User getBoss() {
        return boss;
    }

    public String getDescription() {
        return description;
    }

    /**
     * When no icon has been set yet, as with a Game built from a package name alone, the bitmap of
     * the installed app is preferred over a web image. The result is cached in icon, so later
     * calls skip the package manager.
     */
    public SmartImage getIcon() {
        if (icon == null) {
            if (getIconBitmap() != null) {
                icon = new BitmapImage(getIconBitmap());
            } else if (iconUrl != null) {
                icon = new WebImage(iconUrl);
            }
        }
        return icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean getInMarket() {
        return inMarket;
    }

    public boolean getIsAndroid() {
        return platform.equals("android");
    }

    public String getLogicalPackage() {
        return logicalPackage;
    }

    /**
     * A name from JSON or the parcel wins; otherwise Package looks up the installed app's label.
     */
    @Override
    public String getName() {
        if (name != null) {
            return name;
        } else {
            return super.getName();
        }
    }

    public ArrayList<String> getPlayerFaceUrls() {
        return playerFaceUrls;
    }

    public String getPrice() {
        return price;
    }

    public ArrayList<String> getReasonIcons() {
        return reasonIcons;
    }

    public String getReasonMessage() {
        return reasonMessage;
    }

    public String getReasonType() {
        return reasonType;
    }

    public ArrayList<String> getScreenshots() {
        return screenshots;
    }

    public int getTotalCheckins() {
        return totalCheckins;
    }

    public int getTotalFriendsPlaying() {
        return totalFriendsPlaying;
    }

    public int getTotalPlayers() {
        return totalPlayers;
    }

    public int getTotalTips() {
        return totalTips;
    }

    public boolean isBossFirstFace() {
        return bossIsFirstFace;
    }

    /**
     * The game is attached as a Parcelable extra, so everything written by writeToParcel goes with
     * it.
     */
    public void launchCheckinForm(Activity context, boolean isFromSDK, boolean fromDetails) {
        Intent checkin = new Intent(context, CheckinForm.class);
        checkin.putExtra("game", this);
        checkin.putExtra("fromSDK", isFromSDK);
        checkin.putExtra("fromDetails", fromDetails);
        context.startActivity(checkin);
    }

    public void readFromParcel(Parcel in) {
        packageName = in.readString();
        name = in.readString();
        setIconUrl(in.readString());
        bannerUrl = in.readString();
        price = in.readString();
        totalPlayers = in.readInt();
        totalCheckins = in.readInt();
        totalTips = in.readInt();
        playerFaceUrls = in.createStringArrayList();
        boss = in.readParcelable(User.class.getClassLoader());
        logicalPackage = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false, matching writeToParcel.
        inMarket = in.readInt() != 0;
        platform = in.readString();
        author = in.readString();
        bestFriendPlaying = in.readParcelable(User.class.getClassLoader());
        totalFriendsPlaying = in.readInt();
        description = in.readString();
        screenshots = in.createStringArrayList();
        bossIsFirstFace = (in.readInt() != 0);
        // Read with readArrayList because writeToParcel uses writeList for reasonIcons, not
        // writeStringList.
        reasonIcons = in.readArrayList(String.class.getClassLoader());
        reasonMessage = in.readString();
        reasonType = in.readString();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(packageName);
        parcel.writeString(name);
        parcel.writeString(iconUrl);
        parcel.writeString(bannerUrl);

        parcel.writeString(price);
        parcel.writeInt(totalPlayers);
        parcel.writeInt(totalCheckins);
        parcel.writeInt(totalTips);
        parcel.writeStringList(playerFaceUrls);
        parcel.writeParcelable(boss, flags);
        parcel.writeString(logicalPackage);
        parcel.writeInt(inMarket ? 1 : 0);
        parcel.writeString(platform);
        parcel.writeString(author);
        parcel.writeParcelable(bestFriendPlaying, flags);
        parcel.writeInt(totalFriendsPlaying);
        parcel.writeString(description);
        parcel.writeStringList(screenshots);
        parcel.writeInt(bossIsFirstFace ? 1 : 0);
        parcel.writeList(reasonIcons);
        parcel.writeString(reasonMessage);
        parcel.writeString(reasonType);
    }

}
