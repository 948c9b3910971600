/*
 * A feed row for one private message that reuses the comment stream layout to show the sender's
 * icon and name, the text, and when it was sent. render caches the child views in a holder on the
 * view's tag and rebinds them on reuse.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.User;
import com.heyzap.android.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateMessageFeedlette extends Feedlette {

  static class ViewHolder {
    SmartImageView iconView;
    TextView userView;
    TextView commentView;
    TextView whenView;

  }

  private User user;
  private String message;
  private String createdAt;

  public PrivateMessageFeedlette(JSONObject data) throws JSONException {
    super(R.layout.comment_stream_feedlette);

    this.user = new User(data.getJSONObject("user"));
    this.message = data.getString("text");
    // Converted to relative text once, here. A row kept for an hour still shows the age it had
    // when it was parsed.
    this.createdAt = Utils.getRelativeTime(data.getString("created_at"));

    // The extras carry the sender under the key user.
    this.getExtras().putParcelable("user", this.user);
  }

  public View render(View view, Context context) {
    ViewHolder holder;

    if (view == null) {
      view = this.getInflater().inflate(this.layout, null);

      holder = new ViewHolder();
      holder.iconView = (SmartImageView) view.findViewById(R.id.icon);
      holder.userView = (TextView) view.findViewById(R.id.user);
      holder.commentView = (TextView) view.findViewById(R.id.comment);
      holder.whenView = (TextView) view.findViewById(R.id.when);

      view.setTag(holder);
    } else {
      // A recycled view must come from this class's render, which tags it with this holder type.
      holder = (ViewHolder) view.getTag();
    }

    holder.iconView.setImage(user.getIcon());
    holder.userView.setText(user.getDisplayName());
    holder.commentView.setText(message);
    holder.whenView.setText(createdAt);

    return view;
  }

}
