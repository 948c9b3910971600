/*
 * Runs a game search from an ACTION_SEARCH intent's query and shows the results in a WebFeedView
 * whose rows open GameDetails. An intent without a query opens the search UI instead. A new intent
 * reuses this screen through onNewIntent, and launching another search finishes this one so search
 * screens do not pile up.
 */
package com.heyzap.android.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.GameFeedlette;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.view.WebFeedView;

public class GameSearch extends HeyzapActivity {
    WebFeedView feedView;
    
    private void handleIntent(Intent intent) {
        String query = null;
    	// Only ACTION_SEARCH intents supply a query; any other action leaves it null.
    	if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
    		query = intent.getStringExtra(SearchManager.QUERY);
    	} 
    	
    	if(query != null){
    		feedView = (WebFeedView) findViewById(R.id.game_search);
    		feedView.setClickIntentClass(GameDetails.class);
    		feedView.setBackgroundColor(Color.TRANSPARENT);
    	    feedView.setDividerHeight(0);
    	    feedView.setStreamObjectName("games");
            feedView.setFeedletteClass(GameFeedlette.class);
            
            TextView noResultsView = new TextView(this);
            noResultsView.setText("No Results");
            // Layout shown when the search comes back with no games.
            feedView.setEmptyLoadedResource(R.layout.search_empty_state);
            
            // The title echoes the raw query.
            showTitleBar("Search Results for '" + query + "'");
    		
    		HeyzapRequestParams params = new HeyzapRequestParams();
            params.put("term", query);
            params.put("platform", "android");
            // Sends the term with the platform fixed to android to the game_search stream.
            feedView.load("game_search", params);
    	} else {
    		// With no query, opens the search UI so the user can type one.
    		onSearchRequested();
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_search);
        showHeaderBar();
        
        Intent intent = getIntent();
        handleIntent(intent);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// Stored first so later getIntent calls see the new search rather than the first one.
    	setIntent(intent);
    	handleIntent(intent);
    }
    
    @Override
    public void startActivity(Intent intent) {
    	super.startActivity(intent);
    	// Launching another search ends this screen, so the new results replace it rather than
    	// stacking on top.
    	if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
    		finish();
    	}
    }
}
