/*
 * Confirms that a discussion was posted for a game. It fills the shared complete-dialog layout
 * with a title, a message naming the game and the game's icon. The game and the badge list come
 * from CompleteDialog. Badge rows are added through populateBadges, and the badge container is
 * revealed only when at least one row was added.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Badge;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;

import java.util.LinkedList;

public class TipCompleteDialog extends CompleteDialog {
	public TipCompleteDialog(Context context, Game game, LinkedList<Badge> badges) {
		super(context, game, badges);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Logged on every onCreate, so it counts each time the dialog is built.
		Analytics.event("tip-complete-dialog");
		
		View rootView = getLayoutInflater().inflate(R.layout.complete_dialog, null);
		
		this.setView(rootView);
		
		TextView titleView = (TextView) rootView.findViewById(R.id.title);
		titleView.setText("Great! Discussion Added!");

		TextView checkinView = (TextView) rootView.findViewById(R.id.checked_in_message);
		checkinView.setText("Your discussion has been added to " + game.getName() + ".");

		SmartImageView iconView = (SmartImageView)rootView.findViewById(R.id.game_icon);
		iconView.setImage(game.getIcon(), R.drawable.games_tab_icon);
		
		// populateBadges returns how many badge rows it put into badge_list. With zero, the
		// container keeps whatever visibility the layout gives it.
		int badgesAdded = populateBadges((ViewGroup) rootView.findViewById(R.id.badge_list));
		
		if (badgesAdded > 0) {
		  //Found and added at least one badge. Show the container.
		  ViewGroup badgesParent = (ViewGroup) rootView.findViewById(R.id.badges);
		  badgesParent.setVisibility(View.VISIBLE);
		}

		addPrimaryButton("OK", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.event("tip-complete-dialog-ok");
				// cancel, not dismiss, so a cancel listener set by the caller runs when OK is
				// pressed.
				TipCompleteDialog.this.cancel();
			}
		});
	}
}
