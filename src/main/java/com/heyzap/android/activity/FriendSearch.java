/*
 * Searches for friends by name: the text in the search box is sent as "q" to
 * "find_friends_by_name" through a WebFeedView, which renders the "results" array with
 * ViralFeedlette and never uses its cache. search runs both from a button click and from any
 * keyboard editor action. Each search shows a cancelable progress dialog that the response
 * listener dismisses, and the first response also installs the no-results empty view.
 */
package com.heyzap.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.ViralFeedlette;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.view.WebFeedView;

import org.json.JSONObject;

public class FriendSearch extends HeyzapActivity {

    private WebFeedView feedView;
    private ProgressDialog progressDialog;
    /**
     * Stays false until the first response, so the no-results view is not attached before any
     * search has run.
     */
    private boolean hiddenViewShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_search);
        showHeaderBar();
        showTitleBar("Find Friends by Name");
        
        feedView = (WebFeedView)findViewById(R.id.search_results);
        feedView.setEmptyLoadedResource(R.layout.search_empty_state);
        feedView.setFeedletteClass(ViralFeedlette.class);
        feedView.setStreamObjectName("results");
        feedView.setUseCache(false);

        feedView.setOnResponseListener(new WebFeedView.OnResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (!hiddenViewShown) {
                    feedView.setEmptyView(findViewById(R.id.no_results));
                    hiddenViewShown = true;
                }
                // progressDialog is null before the first search; if dismiss throws, the listener
                // just returns.
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        });
        
        EditText search = (EditText) findViewById(R.id.search_query);
        search.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent e) {
                // Any editor action, including Enter, runs the search with a null view, and
                // returning true consumes the event.
                search(null);
                return true;
            }
        });
    }

    public void search(View v) {
        String query = ((EditText) findViewById(R.id.search_query)).getText().toString();
        // The query is not trimmed, so a single space still triggers a search, while an empty box
        // clears the current results.
        if (query.length() > 0) {
            try {
                // Indeterminate and cancelable; if showing it fails the search still proceeds
                // without a dialog.
                progressDialog = ProgressDialog.show(this, "", "Searching...", true, true);
            } catch (Throwable t) {

            }
            
            HeyzapRequestParams params = new HeyzapRequestParams();
            params.put("q", query);
            feedView.load("find_friends_by_name", params);

            // hide virtual keyboard:
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the feed view's window token, which is valid once the layout is attached.
            inputManager.hideSoftInputFromWindow(feedView.getWindowToken(), 0);        
        } else {
            if (feedView != null)
                feedView.clear();
            return;
        }
        
    }
}
