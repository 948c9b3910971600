/*
 * Configures a BasicFeed of tip discussions for one game by writing its title and feed parameters
 * into the launching intent before calling super.onCreate. Each resume replaces the action bar
 * buttons with a compose button that opens DiscussionForm for the same game.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.DiscussionFeedlette;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.view.ActionBarView;

public class DiscussionFeed extends BasicFeed {
	
	private Game game;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requires a "game" extra; the feed parameters and title below are built from it.
		game = getIntent().getExtras().getParcelable("game");

		WebFeedViewParams params = new WebFeedViewParams();
		params.urlParams.put("logical_for_game_package", game.getLogicalPackage());
		params.urlParams.put("stream_type", "tip");
		params.endpoint = "get_stream_for_game";
		params.feedletteClass = DiscussionFeedlette.class;
		// Every item is rendered as a DiscussionFeedlette, whatever its type.
		params.forceFeedletteClass = true;
		params.emptyText = String.format("Be the first to discuss %s!", game.getName());

		// Written before super.onCreate, so they are already on the intent when the base class
		// reads it during creation.
		getIntent().putExtra("title", String.format("Discussions for %s", game.getName()));
		getIntent().putExtra("webFeedViewParams", params);


		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//Add forum-specific icons
		ActionBarView actionBar = getActionBarView();
		
		// Cleared first, so repeated resumes do not stack extra compose buttons.
		actionBar.clearActionButtons();
		actionBar.addActionButton(R.drawable.ic_compose_tip, new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DiscussionFeed.this, DiscussionForm.class);
				intent.putExtra("game", game);
				startActivity(intent);
			}			
		});
	}

}
