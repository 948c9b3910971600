/*
 * Shows an overlay banner confirming a finished check-in; tapping anywhere on the popup frame
 * opens CheckinHub for the game, and the close button hides the banner. The constructor finds the
 * views, lets updateLayout choose the background and text, then logs popup-complete-shown with the
 * game's package name.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class CheckinCompleteToast extends GameOverlayToast {
    protected TextView nameText;
    protected Game game;
    private ImageView closeButton;
    private View popupView;

    public CheckinCompleteToast(Context context, Game game, JSONObject data) {
        super(context);
        setContentView(R.layout.popdown);

        this.game = game;

        popupView = findViewById(R.id.popdown_frame);
        popupView.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view){
                onCheckinClick(view);
            }
        });

        this.nameText = (TextView) findViewById(R.id.banner_text);

        closeButton = (ImageView) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                hide();
            }
        });

        // Runs after popupView and nameText are found, because updateLayout dereferences both.
        updateLayout(isVertical());

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("packageName", game.getPackageName());

        Analytics.event("popup-complete-shown", params, 86400000);
    }

    public void onCheckinClick(View view) {
        Analytics.eventWithUserState("popup-complete-clicked");
        Intent intent = new Intent(view.getContext(), CheckinHub.class);
        // Starts the hub in a fresh task that stays out of the recent-apps list, then hides the
        // banner.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("game", game);
        getContext().startActivity(intent);
        hide();
    }

    /**
     * Vertical layouts get the vertical background, 12sp text and a 25-character truncation limit;
     * horizontal ones use 14sp when the name has at most 25 characters and a 40-character limit.
     * E.g. a 30-character name shown horizontally gets 12sp and goes to truncate with a limit of
     * 40.
     */
    public void updateLayout(boolean vertical) {
        String gameName = game.getName();
        int backgroundResource = vertical ? R.drawable.checkin_vert_popdown : R.drawable.checkin_popdown;

        popupView.setBackgroundResource(backgroundResource);

        int nameTextSize = 12;
        if (!vertical && gameName.length() <= 25) nameTextSize = 14;

        nameText.setTextSize(nameTextSize);

        int nameLength = 40;
        if (vertical) nameLength = 25;

        nameText.setText("You just checked in to " + StringUtils.truncate(gameName, nameLength)+"!");
    }
}
