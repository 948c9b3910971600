/*
 * Builds the post-check-in summary from the game, badge list, tip and flags given to the
 * constructor. Callers use showIfRewards so nothing appears when there are neither badges nor a
 * boss title; onCreate then reveals only the sections that have content. The share buttons build a
 * BadgeShare intent from the same badges and isMayor that decide whether there are rewards.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.BadgeShare;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Badge;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Confirmation shown after a check-in: the game, the badges earned, a new boss (mayor) title, the
 * game's latest tip, and buttons to share the rewards on Facebook or Twitter (BadgeShare).
 */
public class CheckinCompleteDialog extends CompleteDialog {
    private String tipMessage;
    private String tipPictureUrl;
    private boolean shareable;
    private boolean isMayor;

    public CheckinCompleteDialog(Context context, Game game, LinkedList<Badge> badges, String tipMessage, String tipPictureUrl, boolean shareable, boolean isMayor) {
        super(context, game, badges);
        this.tipMessage = tipMessage;
        this.tipPictureUrl = tipPictureUrl;
        this.shareable = shareable;
        this.isMayor = isMayor;
    }

    /**
     * True with at least one badge or the boss title; it gates both showing the dialog and showing
     * the share buttons.
     */
    private boolean hasRewards() {
        return badges.size() > 0 || isMayor;
    }

    /**
     * Shows the dialog only when the check-in earned badges or made the user the new boss.
     */
    public void showIfRewards() {
        if (hasRewards()) {
            show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = getLayoutInflater().inflate(R.layout.complete_dialog, null);
        setView(rootView);

        ((TextView) rootView.findViewById(R.id.title)).setText("Checked In!");
        ((TextView) rootView.findViewById(R.id.checked_in_message)).setText("You checked in to " + game.getName() + ".");
        ((SmartImageView) rootView.findViewById(R.id.game_icon)).setImage(game.getIcon(), R.drawable.games_tab_icon);

        // populateBadges adds one row per badge and returns the count, so the badges section stays
        // hidden when the list is empty.
        if (populateBadges((ViewGroup) rootView.findViewById(R.id.badge_list)) > 0) {
            rootView.findViewById(R.id.badges).setVisibility(View.VISIBLE);
        }

        if (isMayor) {
            rootView.findViewById(R.id.boss_share_row).setVisibility(View.VISIBLE);
        }

        // With no tip text the tip row stays hidden and tipPictureUrl is not used.
        if (tipMessage != null) {
            // The tip row holds the tip's text and its author's picture.
            TextView tipView = (TextView) rootView.findViewById(R.id.message);
            tipView.setText(tipMessage);
            ((SmartImageView) rootView.findViewById(R.id.icon)).setImageUrl(tipPictureUrl, R.drawable.default_user_photo);
            ((View) tipView.getParent()).setVisibility(View.VISIBLE);
        }

        // Sharing needs both the shareable flag and something to share; a shareable check-in with
        // no badges and no boss title shows no share row.
        if (shareable && hasRewards()) {
            View facebookButton = rootView.findViewById(R.id.facebook_share_button);
            facebookButton.setOnClickListener(shareListener("facebook"));
            rootView.findViewById(R.id.twitter_share_button).setOnClickListener(shareListener("twitter"));
            ((View) facebookButton.getParent()).setVisibility(View.VISIBLE);
        }

        addPrimaryButton("Done", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckinCompleteDialog.this.cancel();
            }
        });
    }

    /**
     * Starts BadgeShare for the network. It is started from the application context because the
     * check-in form finishes right after showing this dialog.
     */
    private View.OnClickListener shareListener(final String shareOn) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs, for example, complete-dialog-share-twitter before the intent is built.
                Analytics.event("complete-dialog-share-" + shareOn);
                // Badge names are sent in list order; an empty list is still sent when only the
                // boss title was earned.
                ArrayList<String> badgeNames = new ArrayList<String>();
                for (Badge badge : badges) {
                    badgeNames.add(badge.getName());
                }
                Intent intent = new Intent(getContext(), BadgeShare.class);
                intent.putExtra("share_on", shareOn);
                intent.putStringArrayListExtra("badges", badgeNames);
                intent.putExtra("newBoss", isMayor);
                intent.putExtra("game", game);
                // getContext() is the application context passed up by HeyzapDialog, which is not
                // an activity, so the new task flag is required to start the activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                // dismiss rather than cancel, so no cancel listener runs; HeyzapDialog.dismiss
                // also unregisters its close-system-dialogs receiver.
                CheckinCompleteDialog.this.dismiss();
            }
        };
    }
}
