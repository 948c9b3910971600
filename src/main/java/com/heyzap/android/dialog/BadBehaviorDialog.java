/*
 * Shows a server warning about a comment: the given title and message fill the body layout, and a
 * single OK button closes the dialog. The body is built in onCreate, after HeyzapDialog.onCreate
 * has set up the frame that setView fills.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;

/**
 * Warning from the server about a comment, such as bad language or posting too fast.
 */
public class BadBehaviorDialog extends HeyzapDialog {
    private String title;
    private String message;

    public BadBehaviorDialog(Context context, String title, String message) {
        super(context);
        this.title = title;
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title goes in the body layout's own title view, so the frame's title row stays
        // hidden.
        View rootView = getLayoutInflater().inflate(R.layout.bad_behavior_dialog, null);
        ((TextView) rootView.findViewById(R.id.title)).setText(title);
        ((TextView) rootView.findViewById(R.id.message)).setText(message);
        setView(rootView);

        addPrimaryButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BadBehaviorDialog.this.cancel();
            }
        });
    }
}
