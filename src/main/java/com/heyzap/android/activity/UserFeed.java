package com.heyzap.android.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.UserFeedlette;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.view.WebFeedView;

import java.util.Set;

/**
 * Filterable user list. The caller must supply title, streamObjectName, sourceUrl and a params
 * Bundle in the extras.
 */
public class UserFeed extends HeyzapActivity {
	private boolean isFiltered = false;

	WebFeedView feed;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_feed);
		Bundle extras = getIntent().getExtras();
		showHeaderBar();
		showTitleBar(extras.getString("title"));
		feed = (WebFeedView) findViewById(R.id.user_list);
		feed.setFeedletteClass(UserFeedlette.class);
		feed.setStreamObjectName(extras.getString("streamObjectName"));
		feed.setClickIntentClass(UserDetails.class);
		// Users are requested up to 100 per page.
		feed.setItemsPerPage(100);
		feed.setSaveEnabled(true);
		feed.setTextFilterEnabled(true);
		
		// The keyboard stays hidden until the filter field is tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		final EditText filterEditText = (EditText) findViewById(R.id.list_filter);
	    filterEditText.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) {
	        }
	        public void beforeTextChanged(CharSequence s, int start,
	                int count, int after) {
	        }
	        public void onTextChanged(CharSequence s, int start,
	                int before, int count) {
	        	// The filter state drives the back key: while filtered, back clears the filter
	        	// instead of closing.
	        	isFiltered = (count>0);
	        	feed.filterBy(s);
	            
	        }
	    });
	    
		HeyzapRequestParams params = new HeyzapRequestParams();
		
		Bundle paramsBundle = extras.getBundle("params");
		Set<String> keys = paramsBundle.keySet();
		for (String key: keys) {
			// Each param is read with getString, so only String values in the bundle are
			// forwarded.
			params.put(key, paramsBundle.getString(key));
		}

		// Passing savedInstanceState lets the feed restore what onSaveInstanceState stored.
		feed.load(extras.getString("sourceUrl"),params,savedInstanceState);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {

		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			// Key repeats from a held back key are ignored, so one press either clears the filter
			// or closes the screen.
			if (event.getRepeatCount() == 0) { 
				if (isFiltered) {
					EditText filterEditText = (EditText) findViewById(R.id.list_filter);
					filterEditText.setText(new String());
				} else {
					this.finish();
				}

			}

		} 
		return false;
    }
    
	@Override
	public void onRefresh() {
		feed.reload();
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		feed.save(outState);
		
	}
}
