/*
 * A feed row for one game, built from a JSON object that is parsed into a Game model. The
 * constructor chooses one line of detail text from the first of several JSON fields that is
 * present, and it puts the game in the extras with the game details screen as the click target.
 * render inflates the layout once per view and caches the child views in a ViewHolder stored as
 * the view's tag; on reuse it only rebinds the data. Subclasses can pass another layout and extend
 * populateViewHolder, and any holder view except the name may be absent from that layout.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.GameDetails;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.FacesView;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class GameFeedlette extends Feedlette {
	
	protected Game game;
	private String checkinDetailsText;
	
	public GameFeedlette(JSONObject data) throws JSONException {
		this(R.layout.game_feedlette, data);
	}
	
	public GameFeedlette(int layout, JSONObject data) throws JSONException {
		super(layout);
		
		game = new Game(data);
		
		getExtras().putParcelable("game", game);
		setClickIntentClass(GameDetails.class);
		
		// The detail text comes from the first key present, in this order. display_string is used
		// as given. last_checked_in_at is shown as relative time. friends_count of 4 gives "4
		// friends playing". Otherwise the total check-ins are shown with locale grouping, for
		// example 12345 as "12,345 check ins" in an English locale.
		if (data.has("display_string")) {
		  checkinDetailsText = data.getString("display_string");
		}
		else if (data.has("last_checked_in_at")) {
			// a null check-in time leaves the details text unset
			if (!data.isNull("last_checked_in_at")) {
				checkinDetailsText = "Last checked in: " + Utils.getRelativeTime(data.getString("last_checked_in_at"));
			}
		}
		else if (data.has("friends_count")) {
			checkinDetailsText = String.format("%d friends playing", data.getInt("friends_count"));
		}
		else {
			checkinDetailsText = NumberFormat.getInstance().format(game.getTotalCheckins()) + " check ins";
		}
	}
	
	static class ViewHolder {
		SmartImageView pictureView;
		TextView gameNameView;
		TextView checkinDetailsView;
		FacesView faceContainerView;
	}
	
	/**
	 * A non-null holder that is passed in, such as a subclass instance, is filled in place and
	 * returned; null gets a new holder.
	 */
	protected ViewHolder populateViewHolder(View view, ViewHolder holder) {
	  Logger.log("game feedlette populator");
		if (holder == null) {
		  holder = new ViewHolder();
		}
		
		holder.pictureView = (SmartImageView) view.findViewById(R.id.icon);
		holder.gameNameView = (TextView) view.findViewById(R.id.action);
		holder.checkinDetailsView = (TextView) view.findViewById(R.id.checkin_count);
		holder.faceContainerView = (FacesView) view.findViewById(R.id.user_icons);
		
		return holder;
	}
	

	public View render(View view, Context context) {
		ViewHolder holder;

		if (view == null) {
			view = getInflater().inflate(layout, null);
			
			holder = populateViewHolder(view, null);
			
			view.setTag(holder);
		} else {
			// A recycled view must come from a render that tagged it with this holder type, or the
			// cast fails.
			holder = (ViewHolder) view.getTag();
		}
		
		// The icon, detail and faces views are null-checked because a layout may lack them; the
		// name view is not checked.
		if (holder.pictureView != null) {
		  holder.pictureView.setImage(game.getIcon(), Integer.valueOf(R.drawable.games_tab_icon));
		}
		holder.gameNameView.setText(game.getName());
		
		if (checkinDetailsText != null && holder.checkinDetailsView != null) {
			holder.checkinDetailsView.setText(checkinDetailsText);
			holder.checkinDetailsView.setVisibility(View.VISIBLE);
		} else if (holder.checkinDetailsView != null) {
			holder.checkinDetailsView.setVisibility(View.GONE);
		}
		
		if (holder.faceContainerView != null) {
		  holder.faceContainerView.setFaceUrls(game.getPlayerFaceUrls(), 3, 5);		
		}
		
		return view;
	}
	
}
