/*
 * Shows one badge from the "badge" extra as seen on the user from the "user" extra. The icon, the
 * text and the unlocked marker depend on whether the badge is achieved and whether that user is
 * the signed-in one. Without extras it shows a toast and finishes.
 */
package com.heyzap.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Badge;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;

public class BadgeDetails extends HeyzapActivity {
    private Badge badge;
    private User user;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.badge_details);
        showHeaderBar();

        Bundle extras = getIntent().getExtras();
        if(extras == null) {
            Toast.makeText(this, "Failed to load badge", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        
        // Both "badge" and "user" are required here; they are used below without null checks.
        this.badge = extras.getParcelable("badge");
        this.user = extras.getParcelable("user");

        ((TextView)findViewById(R.id.badge_name)).setText(badge.getName());
        SmartImageView badgeIcon = (SmartImageView)findViewById(R.id.badge_icon);
        TextView badgeDetails = (TextView)findViewById(R.id.badge_details);

        // There are three cases. The current user's achieved badge shows its icon, the completion
        // message and the unlocked marker, and hides the hint. Another user's achieved badge shows
        // its icon with the clue. An unachieved badge shows the blank icon and the clue, whoever
        // owns it.
        if(CurrentUser.matchesUsername(this.user.getUsername()) && badge.hasAchieved()) { //achieved badge on current user
            badgeIcon.setImageUrl(badge.getIconUrl(), R.drawable.blank_badge);
            badgeDetails.setText(badge.getCompleteMessage());

            findViewById(R.id.unlocked).setVisibility(View.VISIBLE);
            findViewById(R.id.hint).setVisibility(View.GONE);


        } else if(!CurrentUser.matchesUsername(this.user.getUsername()) && badge.hasAchieved()) { //other users achieved badge
            badgeIcon.setImageUrl(badge.getIconUrl(), R.drawable.blank_badge);
            badgeDetails.setText(badge.getClue());

        } else { //no one has achieved this badge yet
            badgeIcon.setImageResource(R.drawable.blank_badge);
            badgeDetails.setText(badge.getClue());

        }
    }
}
