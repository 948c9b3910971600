/*
 * Abstract base for one entry of an activity stream: subclasses supply the headline, pictures and
 * click listeners, while this class holds the shared fields read from a JSON object or restored
 * from a Parcel. Likes are tracked two ways, by the server-reported userLikes flag and by a static
 * list of stream ids liked on this device, so a local like still shows on items rebuilt from older
 * JSON. The comment count text and relative time are built on first request and cached.
 * writeToParcel and readFromParcel must keep the same field order.
 */
package com.heyzap.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.view.View;

import com.heyzap.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StreamItem implements Parcelable {

    
    private int streamId;
    private String createdAt;
    private String when;
    private User user;
    private int commentCount;
    private String commentCountText;

    private int totalLikes = 0;

    /**
     * Stream ids liked locally, shared by every instance; an id stays until clearRecentLikes,
     * markUnliked, or an item for it arrives with user_likes true.
     */
    protected static List<Integer> recentlyLiked = new ArrayList<Integer>();

    public static void clearRecentLikes() {
        recentlyLiked.clear();
    }

    private String city;

    protected static final int LINK_COLOR = 0xFF3C7FB9;

    public StreamItem() {
        city = "";
    }

    public StreamItem(Parcel parcel) {
        city = "";
        readFromParcel(parcel);
    }

    /**
     * stream_id, created_at and comment_count are required and throw JSONException when missing; a
     * missing or bad user is swallowed and leaves user null, which getUserName covers.
     */
    public StreamItem(JSONObject json) throws JSONException {

        city = "";

        streamId = json.getInt("stream_id");

        createdAt = json.getString("created_at");

        // A missing "user_likes" reads as false. One try block, so if "like_count" is missing,
        // "city" is skipped too and keeps "".
        try {
            userLikes = json.optBoolean("user_likes");
            totalLikes = json.getInt("like_count");
            city = json.getString("city");
        } catch (JSONException e) {

        }

        // The server already reports the like, so the local record is no longer needed
        if (userLikes)
            recentlyLiked.remove(new Integer(streamId));

        try {
            user = new User(json.getJSONObject("user"));
        } catch (JSONException e) {

        }

        commentCount = json.getInt("comment_count");

    }

    public int getCommentCount() {
        return commentCount;
    }

    public String getCommentCountText() {

        // Built once and cached, e.g. a count of 1 gives "1 comment" and 3 gives "3 comments".
        if (commentCountText == null) {
            String format;
            if (commentCount > 1)
                format = "%d comments";
            else
                format = "%d comment";

            commentCountText = String.format(format, commentCount);

        }
        return commentCountText;

    }

    public abstract String getActionDetails();

    public abstract View.OnClickListener getActionClickListener();

    public abstract Spannable getHeadline();

    public abstract String getPrimaryPicture();

    /**
     * Subclasses may override this default.
     */
    public String getStreamType() {
        return "post";
    };

    public abstract int getPrimaryPictureFallback();

    public abstract View.OnClickListener getPrimaryPictureClickListener();

    public abstract String getActionPicture();

    public abstract int getActionPictureFallback();

    public abstract String getActionTitle();

    public abstract View.OnClickListener getHeadlineClickListener();

    /**
     * No sticker by default; subclasses that have one override this.
     */
    public Integer getStickerID() {
        return null;
    }

    /**
     * Though declared here, this field initializer runs before any constructor body, so the value
     * the JSON constructor sets is not overwritten.
     */
    private boolean userLikes = false;

    public boolean isLikedByUser() {
        // markUnliked() clears both a server-reported like and the static list.
        if (userLikes || recentlyLiked.contains(streamId))
            return true;

        return false;
    }

    public int getLikeCount() {
        return totalLikes;
    }

    public void markLiked() {
        // Autoboxed here; contains in isLikedByUser then matches the id by value.
        recentlyLiked.add(streamId);
        totalLikes++;
    }

    public void markUnliked() {
        // Boxed explicitly so List.remove(Object) removes the id by value; remove(int) would treat
        // streamId as an index.
        recentlyLiked.remove(new Integer(streamId));
        userLikes = false;
        totalLikes--;
    }

    public int getStreamId() {
        return streamId;
    }

    public String getUserName() {
        if (user != null) {
            return user.getDisplayName();
        } else {
            return "your friend";
        }
    }

    public String getLocationText() {

        return city;
    }

    public String getWhen() {
        if (when == null) {
            // Computed from createdAt on first call and cached; it is not parceled, so a restored
            // item recomputes it.
            when = Utils.getRelativeTime(createdAt);

        }

        return when;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match readFromParcel exactly; a null user is recorded as null by
        // writeParcelable and read back as null.
        dest.writeInt(streamId);
        dest.writeString(createdAt);
        dest.writeInt(commentCount);
        dest.writeInt(totalLikes);
        dest.writeParcelable(user, flags);

        // The boolean travels as a one-element array and is read back the same way in
        // readFromParcel.
        boolean[] userLikesParcel = { userLikes };

        dest.writeBooleanArray(userLikesParcel);

        dest.writeString(city);

    }

    public void readFromParcel(Parcel in) {

        streamId = in.readInt();
        createdAt = in.readString();
        commentCount = in.readInt();
        totalLikes = in.readInt();
        user = in.readParcelable(User.class.getClassLoader());


        boolean[] userLikesParcel = new boolean[1];
        in.readBooleanArray(userLikesParcel);
        userLikes = userLikesParcel[0];

        city = in.readString();
    }

}
