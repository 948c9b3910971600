/*
 * Announces one unlocked badge: onCreate sets the frame title, then fills the body with the
 * badge's icon, name and completion message and adds a single Done button. The badge is read only
 * when onCreate runs on the first show.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Badge;

/**
 * Tells the user they unlocked a badge: its icon, name and completion message.
 */
public class BadgeDialog extends HeyzapDialog {
    private Badge badge;

    public BadgeDialog(Context context, Badge badge) {
        super(context);
        this.badge = badge;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so the frame's title row exists and is made visible; before
        // that the title would only be stored.
        setTitle("Badge Unlocked!");

        View rootView = getLayoutInflater().inflate(R.layout.badge_dialog, null);
        ((SmartImageView) rootView.findViewById(R.id.image)).setImageUrl(badge.getIconUrl(), Badge.FALLBACK_DRAWABLE);
        ((TextView) rootView.findViewById(R.id.title)).setText(badge.getName());
        ((TextView) rootView.findViewById(R.id.badge_description)).setText(badge.getCompleteMessage());
        setView(rootView);

        // cancel, so a DialogQueue moves on to the next badge.
        addPrimaryButton("Done", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BadgeDialog.this.cancel();
            }
        });
    }
}
