/*
 * Holds one conversation parsed from JSON and draws it as an inbox row. The other participant, the
 * preview of the latest message, the relative time and the read flag are read once in the
 * constructor. The other user and the conversation id go into the extras. A tap marks the row
 * read, redraws it in place and opens Messages with those extras. render uses a tag-cached
 * ViewHolder. It shows a reply arrow when the current user sent the latest message, and it styles
 * the row by the read flag.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.Messages;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.util.StringUtils;
import com.heyzap.android.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Conversation with a user
 */
public class ConversationFeedlette extends Feedlette {
    private String messageText;
    private String createdAt;
    private String conversationId;
    private boolean read = false;
    private User user;
    private String latestMessageFromUsername;
    
    public ConversationFeedlette(JSONObject conversation) throws JSONException {
        super(R.layout.conversation_feedlette);

        // Picks the participant who is not the current user. See getUser for how that is decided.
        this.user = getUser(conversation);

        JSONObject latestMessage = conversation.getJSONObject("latest_message");

        this.latestMessageFromUsername = latestMessage.getJSONObject("user").getString("username");
        this.createdAt = Utils.getRelativeTime(latestMessage.getString("created_at"));
        // The preview is cut to 60 characters by StringUtils.truncate before it is stored. Only
        // the shortened text is kept.
        this.messageText = StringUtils.truncate(latestMessage.getString("text"), 60);
        this.conversationId = conversation.getString("_id");
        // "read" is required here. A missing key makes the constructor throw JSONException, unlike
        // the optional flag in CommentStreamFeedlette.
        this.read = conversation.getBoolean("read");

        getExtras().putParcelable("otherUser", this.user);
        getExtras().putString("conversationId", this.conversationId);
        
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set conversation as read and add user as parameter to feedlette when
                // opening up messages activity
                
                Context context;
                try {
                    // Any failure to reach the parent's context, for example a null parent or a
                    // failed cast, falls back to null. In that case the click is ignored.
                    context = ((View)v.getParent()).getContext();
                } catch (Throwable e) {
                    context = null;
                }

                if (context == null) return;
                
                // The read flag changes only locally here. Re-rendering the tapped view v, which
                // holds this row's ViewHolder tag, switches it to the read styling at once.
                if (!ConversationFeedlette.this.read) {
                    ConversationFeedlette.this.read = true;
                    render(v, context);
                }
                
                Intent i = new Intent(context, Messages.class);
                // The extras carry the other user as "otherUser" and the conversation as "conversationId" for Messages.
                i.putExtras(getExtras());
                
                context.startActivity(i);
                
            }
        });
    }
    
    /**
     * Returns the first entry in "users" whose username differs from the current user's. For
     * example, with users [alice, bob] and alice signed in, it returns bob. When nobody is
     * registered, username stays null, equals(null) is false, and the first entry is returned. If
     * every entry matches the current user, it returns null.
     */
    private User getUser(JSONObject conversation) throws JSONException {
        String username = null;
        
        if(CurrentUser.isRegistered()) {
            username = CurrentUser.get().getUsername();
        }
        
        JSONArray users = conversation.getJSONArray("users");
            
        // Returns the first user in the list other than the current user.
        for (int i=0; i < users.length(); i++) {
            JSONObject curr = users.getJSONObject(i);
            if (!curr.getString("username").equals(username)) {
                return new User(curr);
            }
        }
        
        return null;
    }
    
    static class ViewHolder {
        SmartImageView iconView;
        TextView userView;
        TextView commentView;
        TextView replyIcon;
        TextView whenView;
    }
    
    @Override
    public View render(View convertView, final Context context) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = getInflater().inflate(layout, null);
            viewHolder = new ViewHolder();
            viewHolder.iconView = (SmartImageView)convertView.findViewById(R.id.icon);
            viewHolder.userView = (TextView)convertView.findViewById(R.id.user);
            viewHolder.commentView = (TextView)convertView.findViewById(R.id.comment);
            viewHolder.whenView = (TextView)convertView.findViewById(R.id.when);
            viewHolder.replyIcon = (TextView)convertView.findViewById(R.id.reply_arrow);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        viewHolder.iconView.setImage(this.user.getIcon());
        viewHolder.userView.setText(this.user.getDisplayName());
        viewHolder.commentView.setText(this.messageText);
        viewHolder.whenView.setText(this.createdAt);

        // The reply arrow marks conversations where the current user sent the last message.
        if (CurrentUser.matchesUsername(this.latestMessageFromUsername)) {
            viewHolder.replyIcon.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.replyIcon.setVisibility(View.GONE);
        }
        
        int color;
        // Unread rows get the highlighted background and black text. Read rows get #555555 text
        // and the normal item background. Both branches set the colors, because recycled views
        // keep the previous row's styling.
        if (!this.read) {
            convertView.setBackgroundResource(R.drawable.activity_stream_bg_sel);
            color = Color.BLACK;
            viewHolder.userView.setTextColor(color);
            viewHolder.commentView.setTextColor(color);
        }
        else {
            color = Color.parseColor("#555555");
            viewHolder.userView.setTextColor(color);
            viewHolder.commentView.setTextColor(color);
            convertView.setBackgroundColor(Color.WHITE);
            convertView.setBackgroundResource(R.drawable.activity_stream_item);
        }
        
        return convertView;
    }
}
