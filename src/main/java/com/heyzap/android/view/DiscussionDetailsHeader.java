/*
 * Builds a header for one discussion item by inflating a layout into this FrameLayout and filling
 * its pictures, poster name, time, topic and message from the item.
 */
package com.heyzap.android.view;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.DiscussionStreamItem;

public class DiscussionDetailsHeader extends FrameLayout {
	DiscussionStreamItem tip;

	public DiscussionDetailsHeader(Activity context, DiscussionStreamItem tip) {
		super(context);
		this.tip = tip;
		addView(context.getLayoutInflater().inflate(
				R.layout.discussion_details_header, null));
		
		TextView when = (TextView) findViewById(R.id.when);
		TextView topic = (TextView) findViewById(R.id.topic);
		TextView message = (TextView) findViewById(R.id.message);
		SmartImageView primaryPicture = (SmartImageView) findViewById(R.id.primary_picture);
		TextView userName = (TextView) findViewById(R.id.user_name);
		SmartImageView userPicture = (SmartImageView) findViewById(R.id.user_picture);

		// The primary_picture view gets the game picture, and user_picture gets the item's primary
		// picture.
		primaryPicture.setImageUrl(tip.getGamePicture());
		userPicture.setImageUrl(tip.getPrimaryPicture());
		userName.setText(tip.getPostedBy());
		when.setText(tip.getWhen());
		
		// Without a first comment the topic becomes the message and the topic view is hidden;
		// otherwise the topic and the first comment each get their own view.
		if(tip.getFirstComment() == null){
			message.setText(tip.getTopic());
			topic.setVisibility(View.GONE);
		} else {
			topic.setText(tip.getTopic());
			message.setText(tip.getFirstComment());
			topic.setVisibility(View.VISIBLE);
		}
	}
}
