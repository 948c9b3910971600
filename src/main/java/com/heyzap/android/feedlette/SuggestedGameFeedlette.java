/*
 * Renders a suggested game as a discovery-list row that opens GameDetails on click and shows the
 * recommendation reason, an optional banner and optional face icons. render builds on
 * GameFeedlette.render, reads the extended ViewHolder back from the row's tag, and keeps the row
 * in feedletteView. The hide listener and updateHidden both read feedletteView, so render must run
 * before either of them. Hiding removes this feedlette from its parent WebFeedView and collapses
 * the row. It also logs an analytics event and posts the package name to game_discovery_exclude.
 */
package com.heyzap.android.feedlette;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.GameDetails;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.WebFeedView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestedGameFeedlette extends GameFeedlette {
    /**
     * Adds this layout's extra controls to the base holder. Any of them can be null when a layout
     * lacks the view.
     */
    static class ViewHolder extends GameFeedlette.ViewHolder {
        View hideButton;
        Button actionButton;
        TextView reason;
        SmartImageView banner;
    }

    private View feedletteView;
	private boolean hidden = false;

	protected boolean isHeader = false;
    
    public SuggestedGameFeedlette(JSONObject data) throws JSONException {
        this(R.layout.suggested_game_feedlette, data);
    }
	
	public SuggestedGameFeedlette(int layout, JSONObject data) throws JSONException {
		super(layout, data);
		
		// Shared by the row and by the action button that render wires up. Both open GameDetails
		// with this feedlette's extras.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent((Activity) context, GameDetails.class);
				i.putExtras(getExtras());

				context.startActivity(i);

				// isHeader is set by SuggestedGameHeaderFeedlette, so header rows log a different
				// event name.
				if (isHeader) {
					Analytics.event("discovery-tab-header-row-click", getAnalyticsParams());
				} else {
					Analytics.event("discovery-tab-row-click", getAnalyticsParams());
				}
			}
		});
		
		// These extras are copied into the GameDetails intent on click.
		getExtras().putBoolean("discovered", true);
		getExtras().putString("reasonType",game.getReasonType());
	}
	
	public HashMap<String, String> getAnalyticsParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("recommendation-type", game.getReasonType());
		params.put("package-name", game.getPackageName());
				
		return params;
	}

	@Override
	protected ViewHolder populateViewHolder(View v, GameFeedlette.ViewHolder baseHolder) {
		// Creates the subclass holder before calling the base, so the base fills the shared fields
		// of that same object. The cast below relies on the base returning the holder it was
		// given.
		if (baseHolder == null) {
			baseHolder = new ViewHolder();
		}
		ViewHolder holder = (ViewHolder) super.populateViewHolder(v, baseHolder);
		holder.actionButton = (Button) v.findViewById(R.id.game_action_button);
		holder.banner = (SmartImageView) v.findViewById(R.id.banner);
		holder.hideButton = v.findViewById(R.id.hide_button);
		holder.reason = (TextView) v.findViewById(R.id.reason);
		
		return holder;
	}

	@Override
	public View render(View v, Context context) {
		feedletteView = super.render(v, context);

		ViewHolder holder = (ViewHolder) feedletteView.getTag();

		if (holder.banner != null) {
			// The banner is requested at the screen width in pixels. context must be an Activity.
			int pxWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
			WebImage bannerImage = new WebImage(game.getBannerUrl(), pxWidth, -1);
			holder.banner.setImage(bannerImage);
		}
		holder.hideButton.setOnClickListener(hideListener);
		holder.reason.setText(game.getReasonMessage());
		holder.actionButton.setOnClickListener(getOnClickListener());
		if (holder.faceContainerView != null) {
			// reasonType must be non-null. The "game" type uses the overload that also takes the
			// games tab icon.
			if (game.getReasonType().equals("game")) {
				holder.faceContainerView.setFaceUrls(game.getReasonIcons(), false,
						game.getReasonIcons().size(), 5, R.drawable.games_tab_icon);
			} else {
				holder.faceContainerView.setFaceUrls(game.getReasonIcons(),
						game.getReasonIcons().size(), 5);
			}
		}
		
		feedletteView.setOnClickListener(getOnClickListener());
		
		// Reapplies the hidden flag on every render, so a re-rendered row stays collapsed once
		// hidden.
		updateHidden();
		
		return feedletteView;
	}
	
	private View.OnClickListener hideListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Assumes the rendered row's direct parent is a WebFeedView.
			WebFeedView feedView = (WebFeedView) feedletteView.getParent();
			feedView.remove(SuggestedGameFeedlette.this);
			hidden = true;
			updateHidden();
			
			Analytics.event("discovery-tab-game-hidden", getAnalyticsParams());
			
			HeyzapRequestParams params = new HeyzapRequestParams("game_packages", game.getPackageName());
			HeyzapRestClient.post(context, "game_discovery_exclude", params);
		}
	};
	
	public void updateHidden() {
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) feedletteView.getLayoutParams();
		// A row with no layout params yet gets match-parent width and wrap-content height.
		if (params == null) {
			params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		}
			
		// A hidden row shrinks to a height of 1; otherwise it wraps its content.
		params.height = hidden ? 1 : AbsListView.LayoutParams.WRAP_CONTENT;
		feedletteView.setLayoutParams(params);
	}
}
