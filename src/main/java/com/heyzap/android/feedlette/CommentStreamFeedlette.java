/*
 * Holds one comment parsed from JSON and draws it as a list row. Tapping another user's comment,
 * or any comment while signed out, opens that user's profile. Tapping your own comment that is not
 * deleted opens a delete dialog for it. render uses a ViewHolder cached in the view's tag, so
 * recycled rows skip the findViewById lookups.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.UserDetails;
import com.heyzap.android.dialog.DeleteCommentDialog;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user comment on a Discussion
 */
public class CommentStreamFeedlette extends Feedlette {
	private String message;
	private String createdAt;
	private User user;
	private int streamCommentId;
	private boolean deleted = false;
    
    public CommentStreamFeedlette(JSONObject comment) throws JSONException {
        super(R.layout.comment_stream_feedlette);

        user = new User(comment.getJSONObject("user"));
        message = comment.getString("message");
        // The time is turned into relative text once, at parse time. The shown text therefore does
        // not advance while this feedlette is kept.
        createdAt = Utils.getRelativeTime(comment.getString("created_at"));
        streamCommentId = comment.getInt("stream_comment_id");

        try {
        	// "deleted" is optional in the JSON. When the key is missing, getBoolean throws, the
        	// exception is swallowed, and the field stays false.
        	deleted = comment.getBoolean("deleted");
        }
        catch (JSONException e) {
        }

        getExtras().putParcelable("user", user);
        
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	User currentUser = CurrentUser.get();
            	// A null current user means nobody is signed in, so the comment is treated as
            	// someone else's and the profile is opened.
            	if (currentUser == null || !currentUser.getUsername().equals(user.getUsername())) {
            		// View user profile
                	Intent i = new Intent(v.getContext(), UserDetails.class);
                	Bundle b = new Bundle();
                	b.putParcelable("user", user);
                	i.replaceExtras(b);
                	// FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the view's
                	// context is not an Activity.
                	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			v.getContext().startActivity(i);
            	}
            	else {
            		// Delete comment
            		if (!deleted) {
                    	DeleteCommentDialog deleteDialog = new DeleteCommentDialog(((View)v.getParent().getParent()).getContext(), streamCommentId, message);
                    	deleteDialog.show();
            		}
            	}
            }
        });
    }

    static class ViewHolder {
    	TextView userView;
    	TextView commentView;
    	SmartImageView iconView;
    	TextView whenView;
	}
    
    @Override
    public View render(View convertView, final Context context) {
    	ViewHolder viewHolder;
    	// A recycled convertView is assumed to come from this same layout and to carry a
    	// ViewHolder tag. A view from another layout would make the cast or the later field access
    	// fail.
    	if (convertView == null) {
    		convertView = getInflater().inflate(layout, null);
    		viewHolder = new ViewHolder();
    		viewHolder.iconView = (SmartImageView)convertView.findViewById(R.id.icon);
    		viewHolder.userView = (TextView)convertView.findViewById(R.id.user);
    		viewHolder.commentView = (TextView)convertView.findViewById(R.id.comment);
    		viewHolder.whenView = (TextView)convertView.findViewById(R.id.when);
    		convertView.setTag(viewHolder);
    	}
    	else {
    		viewHolder = (ViewHolder) convertView.getTag();
    	}
    	
    	// All four fields are set on every render, because a recycled view still shows the values
    	// of whatever row it held before.
    	viewHolder.iconView.setImage(user.getIcon());
    	viewHolder.userView.setText(user.getDisplayName());
    	viewHolder.commentView.setText(message);
    	viewHolder.whenView.setText(createdAt);
    	
    	return convertView;
    }
}
