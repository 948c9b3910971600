package com.heyzap.android.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Badge;
import com.heyzap.android.model.Game;

import java.util.LinkedList;

/**
 * Base of the dialogs confirming something done for a game, with the badges it earned.
 */
public class CompleteDialog extends HeyzapDialog {
    protected Game game;
    protected LinkedList<Badge> badges;

    public CompleteDialog(Context context, Game game, LinkedList<Badge> badges) {
        super(context);
        this.game = game;
        this.badges = badges;
    }

    /**
     * Adds one checkin_complete_badge row per badge to parent and returns how many it added.
     */
    public int populateBadges(ViewGroup parent) {
        for (Badge badge : badges) {
            View row = getLayoutInflater().inflate(R.layout.checkin_complete_badge, parent, false);
            ((SmartImageView) row.findViewById(R.id.badge_icon)).setImageUrl(badge.getIconUrl(), Badge.FALLBACK_DRAWABLE);
            ((TextView) row.findViewById(R.id.badge_name)).setText(badge.getName());
            ((TextView) row.findViewById(R.id.badge_description)).setText(badge.getCompleteMessage());
            parent.addView(row);
        }
        return badges.size();
    }
}
