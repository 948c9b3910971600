/*
 * Shows an overlay banner announcing an automatic check-in to the given game, with an edit button
 * that opens CheckinForm and a close button that hides it. The constructor wires both buttons,
 * sets the banner text through updateLayout and logs popup-autocheckin-shown with the game's
 * package name.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.CheckinForm;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.StringUtils;

import java.util.HashMap;

public class AutoCheckinPrompt extends GameOverlayToast {
    protected TextView nameText;
    protected Game game;
    private ImageView closeButton;

    public AutoCheckinPrompt(Context context, Game game) {
        super(context);
        setContentView(R.layout.popdown_alpha);

        this.game = game;

        Button editCheckin = (Button) findViewById(R.id.edit_checkin_button);
        editCheckin.setVisibility(View.VISIBLE);
        editCheckin.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                onEditCheckinClick(view);
            }
        });

        this.nameText = (TextView) findViewById(R.id.banner_text);

        closeButton = (ImageView) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
	               hide();
            }
        });
        
        // Must follow the nameText lookup and the game assignment, because updateLayout reads
        // both.
        updateLayout(isVertical());

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("packageName", game.getPackageName());
        Analytics.event("popup-autocheckin-shown", params);
    }

    public void onEditCheckinClick(View view) {
        result = 0;
        Analytics.eventWithUserState("popup-autocheckin-edit-clicked");
        Intent intent = new Intent(view.getContext(), CheckinForm.class);
        // NEW_TASK with MULTIPLE_TASK starts the form in a fresh task, and EXCLUDE_FROM_RECENTS
        // keeps that task out of the recent-apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("game", game);
        getContext().startActivity(intent);
        hide();
    }

    /**
     * Horizontal layouts use 14sp for names of up to 20 characters and 12sp otherwise; vertical
     * layouts break the line after "Checking into" for names over 4 characters. E.g. "Angry Birds"
     * in a vertical layout gets 12sp and "Checking into", a line break, then "Angry Birds.".
     */
    public void updateLayout(boolean vertical) {
        String gameName = game.getName();

        int nameTextSize = 12;
        if (!vertical && gameName.length() <= 20) nameTextSize = 14;

        nameText.setTextSize(nameTextSize);

        String nameDelimiter = " ";
        if (vertical && gameName.length() > 4) nameDelimiter = "\n";

        nameText.setText("Checking into"
                +nameDelimiter+StringUtils.truncate(gameName, 35, "..")+".");
    }
}
