/*
 * Lists the friends passed in as a JSON array string under the "friendsFound" extra, turning each
 * entry into a User shown with a ViralFeedlette carrying the add-friends action. When at least one
 * entry parses, a MultiViralFeedlette grouping them all is placed first. done drops the array and
 * closes the screen.
 */
package com.heyzap.android.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.MultiViralFeedlette;
import com.heyzap.android.feedlette.ViralFeedlette;
import com.heyzap.android.model.User;
import com.heyzap.android.view.FeedView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendsFound extends HeyzapActivity {
    private ProgressDialog scanningDialog;
    private FeedView feedView;
    private JSONArray friendsFound;

    private void setupFeedlettes() {
        feedView = (FeedView) findViewById(R.id.friends_list);

        List<Feedlette> feedlettes = new ArrayList<Feedlette>();

        List<ViralFeedlette> friendFeedlettes = new ArrayList<ViralFeedlette>();
        // Entries that fail to parse are skipped, so the list can be shorter than the array.
        for (int i = 0; i < friendsFound.length(); i++){
            try {
                friendFeedlettes.add(new ViralFeedlette(new User(friendsFound.getJSONObject(i)), AddFriendsOptions.ACTION_ADD_FRIENDS));
            } catch (JSONException e) {
                //eat it.
            }
        }
        // Example: three parsed friends produce four rows, the group row followed by the three
        // individual rows; zero friends produce an empty list.
        if (friendFeedlettes.size() > 0){
            feedlettes.add(new MultiViralFeedlette(friendFeedlettes, "All Friends on Heyzap"));
            feedlettes.addAll(friendFeedlettes);
        }
        feedView.connectFastAdapter(feedlettes);

    }
    
    public void done(View view){
        friendsFound = null;
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_friends);

        Bundle extras = getIntent().getExtras();
        try {
            friendsFound = new JSONArray(extras.getString("friendsFound"));
        } catch (JSONException e) {
        }

        // Runs after setContentView because setupFeedlettes looks up the list view by id.
        setupFeedlettes();
    }
}
