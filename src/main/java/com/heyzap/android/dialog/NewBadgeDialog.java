/*
 * Tells the user that a badge was unlocked. The badge layout is inflated, filled with the name,
 * description and image URL, and wrapped in an AlertDialog built on the given activity. That
 * dialog is then shown.
 */
package com.heyzap.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;

/**
 * Dialog that alerts the user they have unlocked a badge.
 */
public class NewBadgeDialog extends AlertDialog {
    public NewBadgeDialog(Context context) {
        super(context);
    }

    /**
     * Returns a plain AlertDialog built by the Builder, not a NewBadgeDialog instance. The
     * constructor above plays no part here.
     */
    public static AlertDialog show(Activity activity, String badgeName, String imageUrl, String description) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(android.app.Activity.LAYOUT_INFLATER_SERVICE);
        // The parent is null because the Builder attaches the view through setView further down.
        View layout = inflater.inflate(R.layout.new_badge_dialog, null);

        TextView nameView = (TextView)layout.findViewById(R.id.title);
        nameView.setText(badgeName);

        TextView descriptionView = (TextView)layout.findViewById(R.id.description);
        descriptionView.setText(description);

        SmartImageView imageView = (SmartImageView)layout.findViewById(R.id.image);
        imageView.setImageUrl(imageUrl, R.drawable.games_tab_icon);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Badge Unlocked!");
        builder.setView(layout);
        // The listener is empty. AlertDialog buttons close the dialog after the click anyway, so
        // "Done" simply closes it.
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                /* do nothing */
            }
        });
        AlertDialog dialog = builder.create();

        try {
            // BadTokenException is thrown when the activity's window is no longer valid, for
            // example while it is finishing. It is caught so the caller still gets the dialog
            // object and no crash occurs.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            // Showing failed; the dialog is still returned
        }

        return dialog;
    }
}
