/*
 * A base screen that shows a WebFeedView list set up from the launch extras, with optional header
 * and footer containers around it. onCreate parses the extras first so the title and feed
 * parameters exist before the list loads. Subclasses customize it through parseExtras,
 * generateListHeaderView and getWebFeedViewParams. Refresh reloads the feed, and the saved
 * instance state is delegated to feed.save.
 */
package com.heyzap.android.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.heyzap.android.R;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.view.WebFeedView;

public class BasicFeed extends HeyzapActivity {
	protected Parcelable user;
	protected Parcelable game;
	protected String title;
	protected WebFeedViewParams webFeedViewParams;
	WebFeedView feed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stream_feed);

		// This must run before setTitle and load. The extras must not be null, because parseExtras
		// reads from them directly.
		parseExtras(getIntent().getExtras());

		showHeaderBar();
		showTitleBar();
		this.setTitle(title);

		feed = (WebFeedView)findViewById(R.id.stream_list);
		
		// This is a hook for subclasses. The default returns null, which means no list header.
		View headerView = this.generateListHeaderView();
		if (headerView != null)
			feed.addHeaderView(headerView);
		
		feed.setSaveEnabled(true);
		feed.load(this.getWebFeedViewParams());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		feed.save(savedInstanceState);
	}

	@Override
	public void onRefresh() {
		feed.reload();
	}

	public void addHeaderView(View view) {
		addHeaderView(view, -1);
	}

	/**
	 * A negative index appends the view, and any other index inserts it at that position. A null
	 * view is ignored, and the container's visibility is left unchanged.
	 */
	public void addHeaderView(View view, int index) {
		if (view != null) {
			ViewGroup header = (ViewGroup)findViewById(R.id.header);
			header.setVisibility(View.VISIBLE);
			if (index >= 0) {
				header.addView(view, index);
				return;
			}

			header.addView(view);
		}
	}

	public void addFooterView(View view) {
		addFooterView(view, -1);
	}

	/**
	 * Works like addHeaderView but on the footer container: -1 appends the view, and null changes
	 * nothing.
	 */
	public void addFooterView(View view, int index) {

		if (view != null) {
			ViewGroup footer = (ViewGroup)findViewById(R.id.footer);
			footer.setVisibility(View.VISIBLE);
			if (index >= 0) {
				footer.addView(view, index);
				return;
			}

			footer.addView(view);
		}
	}

	public ViewGroup getHeaderView() {
		return (ViewGroup)findViewById(R.id.header);
	}

	public ViewGroup getFooterView() {
		return (ViewGroup)findViewById(R.id.footer);
	}

	public View generateListHeaderView() {
		return null;
	}

	public WebFeedViewParams getWebFeedViewParams() {
		// A default is created when the extras had no "webFeedViewParams", so load never receives
		// null.
		if (webFeedViewParams == null)
			webFeedViewParams = new WebFeedViewParams();
		return webFeedViewParams;
	}

	public void parseExtras(Bundle extras) {
		user = extras.getParcelable("user");
		game = extras.getParcelable("game");
		title = extras.getString("title");

		webFeedViewParams = extras.getParcelable("webFeedViewParams");
	}

	@Override
	public int getMenuOptions() {
		// Adds MENU_REFRESH to the parent's menu flags with a bitwise OR, keeping the options the
		// parent already set.
		return super.getMenuOptions() | MENU_REFRESH;
	}

}
