/*
 * Binds one StreamItem to a reusable list row and decides which details screen a click on the row
 * opens. setStreamItem must run before render, because render reads the stored item on every call.
 * setStreamItem also chooses the click target from the item's stream type and puts the item's id
 * and the item itself into the shared extras. render inflates the layout the first time, caches
 * the child views in a ViewHolder kept as the view's tag, and reuses that holder on later calls.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.DiscussionDetails;
import com.heyzap.android.activity.StreamDetails;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.StreamItem;
import com.heyzap.android.util.Logger;

public class StreamFeedlette extends Feedlette {

	private StreamItem streamItem;
	
	/**
	 * Holds the row's child views after one round of findViewById calls, so a recycled row skips
	 * those lookups. It lives in the inflated view's tag.
	 */
	static class ViewHolder {
		SmartImageView primaryPictureView;
		TextView headlineView;
		SmartImageView actionPictureView;
		TextView actionTitleView;
		TextView actionDetailsView;
		View actionLocationView;
		TextView actionLocationText;
		TextView whenView;
		TextView commentCountView;
		View commentIconView;
		TextView likeCountView;
		View likeIconView;
		ImageView stickerPictureView;
	}

	public StreamFeedlette() {
		super(R.layout.stream_feedlette);
	}
	
	@Override
	public View render(View v, Context context) {
		ViewHolder holder = null;
		// A recycled view passed in must carry a ViewHolder tag from an earlier call; otherwise
		// the cast in the else branch fails.
		if (v == null) {
			v = getInflater().inflate(layout, null);
			holder = new ViewHolder();
			holder.primaryPictureView = (SmartImageView) v.findViewById(R.id.primary_picture);
			holder.headlineView = (TextView) v.findViewById(R.id.headline);
			holder.actionPictureView = (SmartImageView) v.findViewById(R.id.action_picture);
			holder.actionTitleView = (TextView) v.findViewById(R.id.action_title);
			holder.actionDetailsView = (TextView) v.findViewById(R.id.action_details);
			holder.actionLocationView = v.findViewById(R.id.action_location);
			holder.actionLocationText = (TextView) v.findViewById(R.id.action_location_body);
			holder.whenView = (TextView) v.findViewById(R.id.when);
			holder.commentIconView = v.findViewById(R.id.comment_icon);
			holder.commentCountView = (TextView) v.findViewById(R.id.comment_count);
			holder.likeIconView = v.findViewById(R.id.like_icon);
			holder.likeCountView = (TextView) v.findViewById(R.id.like_count);
			holder.stickerPictureView = (ImageView) v.findViewById(R.id.sticker);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}
		
		holder.primaryPictureView.setImageUrl(streamItem.getPrimaryPicture(), streamItem.getPrimaryPictureFallback());
		holder.headlineView.setText(streamItem.getHeadline());
		holder.actionPictureView.setImageUrl(streamItem.getActionPicture(), streamItem.getActionPictureFallback());
		holder.actionTitleView.setText(streamItem.getActionTitle());
		// The location text is set even when it is empty. Whether its container shows is decided
		// further down.
		holder.actionLocationText.setText(streamItem.getLocationText());
		
		// Stays true only when both the details and the location text are null or empty.
		boolean titleOnly = true;
		String details = streamItem.getActionDetails();
		boolean hasDetails = details != null && details.length() > 0;
		if (hasDetails) {
			titleOnly = false;
			holder.actionDetailsView.setText(details);
			holder.actionDetailsView.setVisibility(View.VISIBLE);
		}
		else {
			// Every branch sets visibility explicitly, because a recycled row still carries the
			// previous item's state.
			holder.actionDetailsView.setVisibility(View.GONE);
		}
		
		String locationText = streamItem.getLocationText();
		boolean hasLocation = locationText != null && locationText.length() > 0;
		if (hasLocation) {
			titleOnly = false;
			holder.actionLocationView.setVisibility(View.VISIBLE);
		}
		else {
			holder.actionLocationView.setVisibility(View.GONE);
		}
		
		if (titleOnly) {
			// adjust padding top/bottom if there are no details and no location
			float scale = holder.actionTitleView.getContext().getResources().getDisplayMetrics().density;
			// Converts 6 dp to pixels and truncates. For example, density 1.5 gives 9 px, and
			// density 1.33 gives 7.98, which becomes 7.
			int padding = (int) (6.0f * scale);
			holder.actionTitleView.setPadding(0, padding, 0, padding); 
		}
		else {
			// Clears any padding a recycled row kept from an earlier title-only item.
			holder.actionTitleView.setPadding(0,0,0,0);
		}
		
		holder.whenView.setText(streamItem.getWhen());
		// A count of zero or less hides both the icon and the number.
		if (streamItem.getCommentCount() > 0) {
			holder.commentCountView.setText(String.valueOf(streamItem.getCommentCount()));
			holder.commentIconView.setVisibility(View.VISIBLE);
			holder.commentCountView.setVisibility(View.VISIBLE);
		}
		else {
			holder.commentIconView.setVisibility(View.GONE);
			holder.commentCountView.setVisibility(View.GONE);
		}
		
		if (streamItem.getLikeCount() > 0) {
			holder.likeCountView.setText(String.valueOf(streamItem.getLikeCount()));
			holder.likeIconView.setVisibility(View.VISIBLE);
			holder.likeCountView.setVisibility(View.VISIBLE);
		}
		else {
			holder.likeIconView.setVisibility(View.GONE);
			holder.likeCountView.setVisibility(View.GONE);
		}
		
		// A null id means the item has no sticker. Otherwise the value is used directly as a
		// drawable resource id.
		Integer sticker = streamItem.getStickerID();
		if (sticker != null) {
			holder.stickerPictureView.setVisibility(View.VISIBLE);
			holder.stickerPictureView.setImageResource(sticker);
		}
		else {
			holder.stickerPictureView.setVisibility(View.GONE);
		}
		
		return v;
	}
	
	/**
	 * The item and its stream type must be non-null, or the equals call throws. Type "tip" opens
	 * DiscussionDetails; any other type opens StreamDetails.
	 */
	public void setStreamItem(StreamItem streamItem) {
		this.streamItem = streamItem;
		Logger.log("stream item", streamItem, streamItem.getStreamType());
		if (streamItem.getStreamType().equals("tip")) {
			setClickIntentClass(DiscussionDetails.class);
		}
		else {
			setClickIntentClass(StreamDetails.class);
		}
		getExtras().putInt("streamId", streamItem.getStreamId());
	    getExtras().putParcelable("streamItem", streamItem);
	}
}
