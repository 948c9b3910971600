/*
 * Wraps one discussion stream item and draws it as a feed row. A tap opens DiscussionDetails, and
 * the extras hold what that screen needs: a title built from the game name, the stream item, its
 * stream id, and feed parameters. Those parameters fetch the replies from the get_stream_comments
 * endpoint and show each reply as a CommentStreamFeedlette. render shows the topic alone, or the
 * topic above the first comment when there is one.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.DiscussionDetails;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.DiscussionStreamItem;
import com.heyzap.android.model.WebFeedViewParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Game Discussion
 */
public class DiscussionFeedlette extends Feedlette {
	
	/**
	 * Set through setTip, which also keeps the extras in step with it. The constructor sets it
	 * first, because the lines after it read tip.
	 */
	private DiscussionStreamItem tip;
	
	static class ViewHolder {
		public TextView whenView;
		public SmartImageView userPictureView;
		public TextView usernameView;
		public TextView messageView;
		public TextView topicView;
	}

    public DiscussionFeedlette(JSONObject jsonObject) throws JSONException {
        super(R.layout.discussion_feedlette);
        
        /* Store Tip */
        setTip(new DiscussionStreamItem(jsonObject));
        
        setClickIntentClass(DiscussionDetails.class);
        WebFeedViewParams params = new WebFeedViewParams();
        // The stream id is sent as a string URL parameter. For example, id 42 becomes "42".
        params.urlParams.put("stream_item_id", String.valueOf(tip.getStreamId()));
        params.urlParams.put("discussion", "true");
        params.endpoint = "get_stream_comments";
        // The "\n" splits the empty-state text into two lines.
        params.emptyText = "No replies yet.\nAdd your voice to the discussion!";
        params.streamObjectName = "comments";
        params.feedletteClass = CommentStreamFeedlette.class;

        // For example, a game named "Chess" gives the title "Chess Discussion".
        getExtras().putString("title", String.format("%s Discussion", tip.getGame().getName()));
        getExtras().putParcelable("streamItem", tip);
        getExtras().putParcelable("webFeedViewParams", params);
    }

    @Override
    public View render(View convertView, final Context context) {
    	ViewHolder viewHolder;
    	if (convertView == null) {
    		convertView = getInflater().inflate(layout, null);
    		viewHolder = new ViewHolder();
    		viewHolder.topicView = (TextView)		convertView.findViewById(R.id.topic);
    		viewHolder.messageView = (TextView)		convertView.findViewById(R.id.message);
    		viewHolder.usernameView = (TextView)	convertView.findViewById(R.id.user_name);
    		viewHolder.whenView = (TextView)		convertView.findViewById(R.id.when);
    		viewHolder.userPictureView = (SmartImageView)
    												convertView.findViewById(R.id.user_picture);
    		convertView.setTag(viewHolder);
    	}
    	else {
    		viewHolder = (ViewHolder) convertView.getTag();
    	}
        
    	viewHolder.userPictureView.setImageUrl(tip.getPrimaryPicture());
        viewHolder.usernameView.setText(tip.getPostedBy());
        viewHolder.whenView.setText(tip.getWhoWhen());
        // With no first comment, the topic is shown in the message view and the topic view is
        // hidden. Otherwise the topic appears above the first comment. Visibility is set in both
        // branches, because a recycled row may still hold the other state.
        if (tip.getFirstComment() == null) {
            viewHolder.messageView.setText(tip.getTopic());
            viewHolder.topicView.setVisibility(View.GONE);
        }
        else {
            viewHolder.topicView.setText(tip.getTopic());
            viewHolder.messageView.setText(tip.getFirstComment());
            viewHolder.topicView.setVisibility(View.VISIBLE);
        }
        
        return convertView;
    }
    
    /**
     * Replaces the item and rewrites the "streamId" and "streamItem" extras, so a later click
     * passes the new item. The "title" and "webFeedViewParams" extras set in the constructor are
     * not rebuilt here.
     */
    public void setTip(DiscussionStreamItem tip) {
    	this.tip = tip;
    	getExtras().putInt("streamId", this.tip.getStreamId());
    	getExtras().putParcelable("streamItem", this.tip);
    }
}
