/*
 * Confirms deleting a comment by its id, reusing the bad-behavior layout for a fixed question and
 * the comment text. Delete posts stream_comment_delete and closes the dialog at once, without
 * waiting for the reply; Cancel just closes it.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import org.json.JSONObject;

/**
 * Asks whether to delete one of the user's own comments, showing its text. After the deletion the
 * screen that opened it (StreamDetails or a discussion) reloads its comments.
 */
public class DeleteCommentDialog extends HeyzapDialog {
    private int streamCommentId;
    private String message;

    public DeleteCommentDialog(Context context, int streamCommentId, String message) {
        super(context);
        this.streamCommentId = streamCommentId;
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = getLayoutInflater().inflate(R.layout.bad_behavior_dialog, null);
        ((TextView) rootView.findViewById(R.id.title)).setText("Delete this comment?");
        ((TextView) rootView.findViewById(R.id.message)).setText(message);
        setView(rootView);

        addPrimaryButton("Delete", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is sent as its decimal string; for example, 42 becomes "42".
                HeyzapRequestParams params = new HeyzapRequestParams("stream_comment_id", String.valueOf(streamCommentId));
                HeyzapRestClient.post(getActivityContext(), "stream_comment_delete", params, new HeyzapResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The reply can arrive after the dialog is gone, but activityContext is
                        // still held, and the refresh runs only if that context is a
                        // HeyzapActivity. Only onSuccess is overridden here, so nothing is
                        // refreshed when the request fails.
                        if (getActivityContext() instanceof HeyzapActivity) {
                            ((HeyzapActivity) getActivityContext()).refresh();
                        }
                    }
                });
                // Runs as soon as post returns, so the dialog closes before the server answers.
                DeleteCommentDialog.this.dismiss();
            }
        });

        addSecondaryButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteCommentDialog.this.cancel();
            }
        });
    }
}
