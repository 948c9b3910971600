/*
 * Shows an overlay banner for a game in one of three states: CHECKIN_SHOW (0) offers a check-in
 * button, while CHECKIN_AUTO and CHECKIN_DONE show explore and edit buttons instead. Every button
 * starts an activity in a new task and then hides the banner. The constructor stores the state
 * before building the view, because the button visibility, the banner text set by updateLayout and
 * the logged analytics event all depend on it.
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
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.StringUtils;

import java.util.HashMap;

public class CheckinPrompt extends GameOverlayToast {
    public static int CHECKIN_SHOW = 0;
    public static final int CHECKIN_AUTO = 1;
    public static final int CHECKIN_DONE = 2;
    
    /**
     * Any positive value counts as already checked in for the buttons and the text; only 1 and 2
     * get their own analytics events.
     */
    private int checkinState = 0;
    protected TextView nameText;
    protected Game game;
    private ImageView closeButton;

    public CheckinPrompt(Context context, Game game, int checkinState) {
        super(context);

        this.checkinState = checkinState;

        setContentView(R.layout.popdown_alpha);

        this.game = game;

        Button checkinButton = (Button) findViewById(R.id.checkin_button);
        Button exploreHeyzap = (Button) findViewById(R.id.explore_heyzap_button);
        Button editCheckin = (Button) findViewById(R.id.edit_checkin_button);
        
        exploreHeyzap.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                onExploreHeyzapClick(view);
            }
        });
        
        editCheckin.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                onEditCheckinClick(view);
            }
        });
        
        checkinButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                onCheckinClick(view);
            }
        });

        // Only the buttons chosen here are made visible; e.g. state 2 shows explore and edit but
        // not the check-in button.
        if (this.checkinState > 0) {
        	exploreHeyzap.setVisibility(View.VISIBLE);
        	editCheckin.setVisibility(View.VISIBLE);
        } else {
        	checkinButton.setVisibility(View.VISIBLE);
        }

        this.nameText = (TextView) findViewById(R.id.banner_text);

        closeButton = (ImageView) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                hide();
            }
        });

        // Placed after nameText is found and checkinState is set, because updateLayout reads both.
        updateLayout(isVertical());

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("packageName", game.getPackageName());

        // Any state other than 1 or 2 falls through to the generic popup-shown event, which also
        // passes a third argument.
        if (this.checkinState == CHECKIN_DONE) {
            Analytics.event("popup-autocheckedin-already-done", params);
        } else if (this.checkinState == CHECKIN_AUTO) {
            Analytics.event("popup-autocheckin-shown", params);
        } else {
            Analytics.event("popup-shown", params, 86400000);
        }

    }

    public void onCheckinClick(View view) {
        Analytics.eventWithUserState("popup-checkin-clicked");
        Intent intent = new Intent(view.getContext(), CheckinForm.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("game", game);
        getContext().startActivity(intent);
        hide();
    }

    public void onEditCheckinClick(View view) {
        result = 0;
        Analytics.eventWithUserState("popup-autocheckin-edit-clicked");
        Intent intent = new Intent(view.getContext(), CheckinForm.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Only the edit path adds the fromPrompt extra; onCheckinClick opens the same form without
        // it.
        intent.putExtra("fromPrompt", true);
        intent.putExtra("game", game);
        getContext().startActivity(intent);
        hide();
    }
    
    public void onExploreHeyzapClick(View view) {
        Analytics.eventWithUserState("popup-autocheckedin-explore-clicked");
        Intent intent = new Intent(view.getContext(), CheckinHub.class);
        // Unlike the other two handlers, this one uses RESET_TASK_IF_NEEDED instead of
        // EXCLUDE_FROM_RECENTS, so the hub's task can appear in recent apps.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("game", game);
        getContext().startActivity(intent);
        hide();
    }

    /**
     * Runs the superclass layout first, then sets the text: 14sp only for horizontal names of at
     * most 20 characters, a line break in vertical layouts for names over 4 characters, and "You
     * checked into" or "Welcome to" by state. E.g. state 0, horizontal, "Chess" gives 14sp and
     * "Welcome to Chess.".
     */
    public void updateLayout(boolean vertical) {
        super.updateLayout(vertical);
        String gameName = game.getName();

        int nameTextSize = 12;
        if (!vertical && gameName.length() <= 20) nameTextSize = 14;

        nameText.setTextSize(nameTextSize);

        String nameDelimiter = " ";
        if (vertical && gameName.length() > 4) nameDelimiter = "\n";

        if (checkinState > 0) {
            nameText.setText("You checked into"
                    +nameDelimiter+StringUtils.truncate(gameName, 35, "..")+".");
        } else {
            nameText.setText("Welcome to"
                    +nameDelimiter+StringUtils.truncate(gameName, 35, "..")+".");
        }
    }
}
