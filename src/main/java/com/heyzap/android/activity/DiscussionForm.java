/*
 * Collects a title and message for a new discussion about the game passed in the launch intent,
 * and posts it through a ShareHandler together with three share toggles. addDiscussion rejects
 * blank fields and otherwise calls submit; the handler's ParamSetter reads both boxes at that
 * moment, and its onComplete hands the server response to onAddTipComplete. A successful response
 * queues a badge dialog, sets NEW_DISCUSSION_CREATED as the result and closes the form. onCreate
 * must run first, since it assigns the boxes, the game and the handler that every other method
 * uses.
 */
package com.heyzap.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.ShareHandler;
import com.heyzap.android.dialog.TipCompleteDialog;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.BadgeQueue;
import com.heyzap.android.util.DialogQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionForm extends HeyzapActivity {

    private Game game;
    private ShareHandler shareHandler;
    private EditText messageBox;
    private EditText titleBox;
    /**
     * Result code (41) that the caller receives through onActivityResult when a discussion was
     * posted.
     */
    public static int NEW_DISCUSSION_CREATED = 41;

    /**
     * Success needs both status 200 and "success" true; only then are the boxes cleared, the badge
     * dialog queued, the result set and the form closed. Any other status, a false flag or a
     * missing key shows the same toast and leaves the form open with its text.
     */
    private void onAddTipComplete(final JSONObject response) {
        try {
            if (response.getInt("status") == 200) {
                if (response.getBoolean("success")) {
                    titleBox.setText("");
                    messageBox.setText("");

                    // The dialog is queued at high priority and built later with whatever context
                    // the queue supplies, so it can still appear after this activity finishes; its
                    // badges come from the same response.
                    DialogQueue.instance().add(new DialogQueue.FutureDialog() {
                        @Override
                        public Dialog build(Context context) {
                            return new TipCompleteDialog(context, game, BadgeQueue.pullBadgesFromJSON(response));
                        }
                    }, DialogQueue.PRIORITY_HIGH);

                    // The result is set before finish so that it reaches the caller.
                    setResult(NEW_DISCUSSION_CREATED);
                    finish();
                    Analytics.event("discussion-added-success");
                } else {
                    Toast.makeText(this, "Couldn't add your discussion :(", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "Couldn't add your discussion :(", Toast.LENGTH_LONG).show();
            }
            // Logged after every response that parses, including both toast branches; only a
            // JSONException skips it.
            Analytics.event("tip-success");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Couldn't add your discussion :(", Toast.LENGTH_LONG).show();
        }

    }

    public void addDiscussion(View v) {
        String title = titleBox.getText().toString();
        String message = messageBox.getText().toString();
        // Trimming rejects whitespace-only input, so a title of "   " has length 0 after trim,
        // shows the toast and never reaches submit.
        if (title == null || title.trim().length() == 0) {
            Toast.makeText(this, "Please enter a discussion title.", Toast.LENGTH_LONG).show();
            return;
        }
        if (message == null || message.trim().length() == 0) {
            Toast.makeText(this, "Please enter a discussion message.", Toast.LENGTH_LONG).show();
            return;
        }
        // No text is passed here; the ParamSetter built in onCreate reads the boxes again when the
        // handler asks for params.
        shareHandler.submit();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discussion_form);
        showHeaderBar();
        Bundle extras = getIntent().getExtras();
        // Assumes the intent carries extras with a Game parcelable under "game"; the title, icon
        // and ShareHandler all read it.
        game = extras.getParcelable("game");

        // keep the keyboard hidden when the form opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ((TextView) findViewById(R.id.game_title)).setText(game.getName());
        ((SmartImageView) findViewById(R.id.game_icon)).setImage(game.getIcon(), R.drawable.games_tab_icon);

        CheckBox facebookToggle = (CheckBox) findViewById(R.id.facebook_toggle_button);
        CheckBox twitterToggle = (CheckBox) findViewById(R.id.twitter_toggle_button);
        CheckBox locationToggle = (CheckBox) findViewById(R.id.location_toggle_button);

        messageBox = (EditText) findViewById(R.id.message);
        titleBox = (EditText) findViewById(R.id.title);

        // The message goes out as "tip_text", and "discussion" is set to "true" on a request whose
        // type is "tip" (see the handler below).
        ShareHandler.ParamSetter paramSetter = new ShareHandler.ParamSetter() {
            @Override
            public void setParams(HeyzapRequestParams params) {
                params.put("tip_text", messageBox.getText().toString());
                params.put("title", titleBox.getText().toString());
                params.put("discussion", "true");
            }
        };

        // The anonymous subclass only overrides onComplete, routing every response to
        // onAddTipComplete.
        shareHandler = new ShareHandler(this, game, paramSetter, facebookToggle, twitterToggle, locationToggle, "tip", "Posting Discussion...") {
            @Override
            public void onComplete(JSONObject response) {
                onAddTipComplete(response);
            }
        };
    }

    public void onDestroy() {
        // The handler's dialogs are torn down before super.onDestroy releases the window they are
        // attached to.
        shareHandler.destroyDialogs();
        super.onDestroy();
    }

    /**
     * Only the request code is forwarded; resultCode is ignored.
     */
    public void onLoginComplete(int requestCode, int resultCode) {
        shareHandler.onLoginComplete(requestCode);
    }

    /**
     * Flips the same checkbox instance that was passed to the ShareHandler, so the next submit
     * sees the new state.
     */
    public void toggleFacebook(View view) {
        ((CheckBox) findViewById(R.id.facebook_toggle_button)).toggle();
    }

    public void toggleTwitter(View view) {
        ((CheckBox) findViewById(R.id.twitter_toggle_button)).toggle();
    }

}
