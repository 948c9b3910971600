/*
 * A feed row for one notification, built from JSON that carries a type, message, time and optional
 * sender. The constructor fills the extras bundle with what the target screen for that type needs.
 * The click handler maps the same type to an activity, logs a click event, and starts that
 * activity with the extras. render rebuilds the icon, message and relative time on each call, and
 * shows the message in bold until the notification has been seen. Adding a type means adding a
 * case both in the constructor and in the click handler.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.AddFriendsOptions;
import com.heyzap.android.activity.GameDetails;
import com.heyzap.android.activity.Messages;
import com.heyzap.android.activity.StreamDetails;
import com.heyzap.android.activity.UserDetails;
import com.heyzap.android.activity.UserFeed;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.android.util.Analytics;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFeedlette extends Feedlette {

  private String message;
  private Time when;
  /**
   * Stays false when the JSON has no notification_seen key, so such messages render in bold.
   */
  private Boolean notificationSeen = false;

  protected String icon;
  protected String notificationType;

  public NotificationFeedlette(JSONObject data) throws JSONException {
    super(R.layout.notification_feedlette);

    notificationType = data.getString("type");

    if (data.has("notification_seen")) {
      notificationSeen = data.getBoolean("notification_seen");
    }

    // These four types all lead to a stream item, so they share the stream_item_id extra read from
    // the nested data object.
    if (notificationType.equals("comment") || notificationType.equals("first_friend_checkin")
        || notificationType.equals("like") || notificationType.equals("friend_checkin")) {
      this.getExtras().putInt("streamId", data.getJSONObject("data").getInt("stream_item_id"));
    }
    else if (notificationType.equals("follow")) {
      this.getExtras().putParcelable("user", new User(data.getJSONObject("from_user")));
    }
    else if (notificationType.equals("grouped_follow")) {
      // The nested params bundle carries the current username for the following-list query that
      // the extras describe.
      Bundle bundle = new Bundle();
      bundle.putString("for_username", CurrentUser.get().getUsername());

      this.getExtras().putString("sourceUrl", "get_following");
      this.getExtras().putString("streamObjectName", "following");
      this.getExtras().putString("title", "People You Follow");
      this.getExtras().putBundle("params", bundle);

    }
    else if (notificationType.equals("test")) {
      this.getExtras().putParcelable("user", CurrentUser.get());
    }
    else if (notificationType.equals("invite_friends")) {
      this.getExtras().putString("from", "notification");
    }
    else if (notificationType.equals("boss")) {
      this.getExtras().putParcelable("game", new Game(data.getJSONObject("data").getJSONObject("game")));
    }
    else if (notificationType.equals("pm")) {
      this.getExtras().putString("conversationId", data.getJSONObject("data").getString("conversation_id"));
      this.getExtras().putParcelable("otherUser", new User(data.getJSONObject("data").getJSONObject("other_user")));
    }
    else {
      // This is unchecked, so callers that only catch JSONException do not catch it.
      throw new RuntimeException("Unrecognized notification");
    }
    // The icon is kept only when from_user is present and not JSON null. Otherwise icon stays null
    // and render leaves the layout's default image.
    if (data.has("from_user") && !data.isNull("from_user") && data.getJSONObject("from_user") != null) {
      this.icon = data.getJSONObject("from_user").getString("picture");
    }

    this.message = data.getString("message");
    this.when = new Time();
    // time is in seconds. The 1000L makes the product a long, so 1500000000 seconds becomes
    // 1500000000000 ms without int overflow.
    this.when.set(data.getInt("time") * 1000L);
    this.onClickListener = new NotificationClickedHandler();
  }

  public String getStreamIcon() {
    return this.icon;
  }

  @Override
  public View render(View view, Context context) {
    // Passing null inflates a fresh view on every call and ignores any recycled view, so nothing
    // is cached in tags.
    view = super.render(null, context);

    SmartImageView iconView = (SmartImageView) view.findViewById(R.id.icon);

    // invite_friends and boss use fixed drawables and ignore any sender picture.
    if (notificationType.equals("invite_friends")) {
      iconView.setImageUrl(null, Integer.valueOf(R.drawable.find_friends_contacts_alt));
    }
    else if (notificationType.equals("boss")) {
      iconView.setImageUrl(null, Integer.valueOf(R.drawable.mayorship));
    }
    else if (this.icon != null) {
      iconView.setImageUrl(this.getStreamIcon());
    }

    TextView messageView = (TextView) view.findViewById(R.id.action);
    messageView.setText(this.message);

    if (notificationSeen) {
      messageView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    }
    else {
      messageView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    TextView whenView = (TextView) view.findViewById(R.id.when);
    whenView.setText((String) DateUtils.getRelativeTimeSpanString(this.when.toMillis(false)));

    return view;
  }

  private class NotificationClickedHandler implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      HashMap<String, String> properties = new HashMap<String, String>();
      properties.put("notification_type", notificationType);
      Class targetClass = null;

      // Each type is tested separately. These types match the constructor's cases, so the extras
      // filled there are what the chosen screen receives.
      if (notificationType.equals("comment")) {
        targetClass = StreamDetails.class;
      }
      if (notificationType.equals("like")) {
        targetClass = StreamDetails.class;
      }
      if (notificationType.equals("follow")) {
        targetClass = UserDetails.class;
      }
      if (notificationType.equals("grouped_follow")) {
        targetClass = UserFeed.class;
      }
      if (notificationType.equals("test")) {
        targetClass = UserDetails.class;
      }
      if (notificationType.equals("invite_friends")) {
        targetClass = AddFriendsOptions.class;
      }
      if (notificationType.equals("first_friend_checkin")) {
        targetClass = StreamDetails.class;
      }
      if (notificationType.equals("friend_checkin")) {
        targetClass = StreamDetails.class;
      }
      if (notificationType.equals("boss")) {
        targetClass = GameDetails.class;
      }
      if (notificationType.equals("pm")) {
        targetClass = Messages.class;
      }

      // The click event is logged only for types that map to a screen.
      if (targetClass != null) {
        Analytics.event("notification-click", properties);
      }

      Intent intent;

      // The context comes from the parent of the clicked view; with no parent, no activity is
      // started.
      Context context = v.getParent() == null ? null : ((View) v.getParent()).getContext();
      if (context != null) {
        intent = new Intent(((View) v.getParent()).getContext(), targetClass);
        // Sets the intent's extras to the entries of this feedlette's bundle, replacing any extras
        // the intent already had.
        intent.replaceExtras(getExtras());

        ((View) v.getParent()).getContext().startActivity(intent);
      }
    }
  }
}
