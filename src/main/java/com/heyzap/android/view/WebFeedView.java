/*
 * A scrolling feed, built on FeedView, that fetches JSON pages from a URL through HeyzapRestClient
 * and turns each element of the array named by streamObjectName into a Feedlette row. Rows are
 * appended, or prepended when the feed is inverted. The last request's URL, params and next offset
 * are kept, so the load-more button, reload and filter retries all repeat that request.
 * Placeholder feedlettes show the loading, failed and empty-loaded states, and onMeasure sizes
 * them to fill the view. Setters, or load(WebFeedViewParams), configure the feed before a load is
 * started.
 */
package com.heyzap.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Filter.FilterListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.GameSearch;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.FeedletteFactory;
import com.heyzap.android.feedlette.ViewFeedlette;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebFeedView extends FeedView {

	/**
	 * populateList calls this with the raw page and the current row count, before any feedlettes
	 * are built; the array it returns replaces the page.
	 */
	public interface StreamTransformer {
		JSONArray transformStream(JSONArray stream, int count) throws JSONException;
	}

	/**
	 * onFirstResponse fires once, for the first non-null response, whether it comes from the
	 * cache, the network or a saved bundle; onResponse fires for every non-null response.
	 */
	public static class OnResponseListener {
		public void onFirstResponse(JSONObject response) {}
		public void onResponse(JSONObject response) {}
	}

	private static final String SAVED_INSTANCE_KEY = "WebFeedView::zeroOffsetResponse";

	private Class<?> feedletteClass;
	private Class<?> firstFeedletteClass;
	/**
	 * When true, feedletteClass is used even for objects that have an "action" key.
	 */
	private boolean forceFeedletteClass = false;
	private ImageView searchImage;
	private boolean invertFeed;
	private View loadMoreButton;
	private ViewFeedlette loadingFeedlette;
	private ViewFeedlette emptyFailedFeedlette;
	/**
	 * Offset for the next page, taken from the "position" of the last row; -1 means there are no
	 * more pages.
	 */
	private int lastRequestOffset;
	private HeyzapRequestParams lastParams;
	private String lastUrl;
	private ViewFeedlette emptyLoadedFeedlette;
	private ViewFeedlette loadMoreFeedlette;
	private OnResponseListener onResponseListener;
	private boolean loaded = false;
	private String streamObjectName;
	private StreamTransformer streamTransformer;
	private View emptyView;
	private boolean empty;
	private boolean saveEnabled;
	private boolean visibilityLocked;
	private int itemsPerPage;
	/**
	 * Extra feedlette placed among the rows near the end of the first page, or at the bottom of a
	 * short feed.
	 */
	private Feedlette injected;
	private int filterRetries;
	private boolean doNotShowLoadMore;
	private boolean useCache = true;
	/**
	 * Digest of the last first-page array. Every page is compared with it, but only a first page
	 * (offset null or 0) stores it, so a cached response followed by an identical network response
	 * draws only once.
	 */
	private byte[] lastResponseHash;
	/**
	 * Latest first-page JSON, kept only while saveEnabled is set, for save() to write.
	 */
	private String zeroOffsetResponse;
	private boolean loadCalled;
	/**
	 * Guards hideLoadMoreButton, because the button or its feedlette may not exist before the
	 * first show.
	 */
	private boolean everShownLoadMore;
	
	/**
	 * After a filter runs on a loaded feed and leaves no rows, the next page is requested unless
	 * paging has ended (-1).
	 */
	private FilterListener onFilterComplete = new FilterListener() {
		public void onFilterComplete(int count) {
			if (!loaded) {
				return;
			}
			if (size() <= 0) {
				if(lastRequestOffset > -1) {
					loadMore();
				}
			}
		}
	};

	/**
	 * Defaults to 20 rows per page and two filter retries; init then builds the loading and failed
	 * placeholders.
	 */
	public WebFeedView(Context context) {
		super(context);
		everShownLoadMore = false;
		visibilityLocked = false;
		lastRequestOffset = 0;
		emptyView = null;
		empty = true;
		invertFeed = false;
		searchImage = null;
		itemsPerPage = 20;
		filterRetries = 2;
		doNotShowLoadMore = false;
		loadCalled = false;
		init(context);
	}
	
	public WebFeedView(Context context, AttributeSet attrs){
		super(context, attrs);
		everShownLoadMore = false;
		visibilityLocked = false;
		lastRequestOffset = 0;
		emptyView = null;
		empty = true;
		invertFeed = false;
		searchImage = null;
		itemsPerPage = 20;
		filterRetries = 2;
		doNotShowLoadMore = false;
		loadCalled = false;
		init(context);
	}

	public WebFeedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		everShownLoadMore = false;
		visibilityLocked = false;
		lastRequestOffset = 0;
		emptyView = null;
		empty = true;
		invertFeed = false;
		searchImage = null;
		itemsPerPage = 20;
		filterRetries = 2;
		doNotShowLoadMore = false;
		loadCalled = false;
		init(context);
	}
	
	/**
	 * In inverted mode the button lives inside loadMoreFeedlette at the top of the list, so it is
	 * removed from the list rather than hidden.
	 */
	private void hideLoadMoreButton() {
		if (everShownLoadMore) {
			if (!invertFeed) {
				loadMoreButton.setVisibility(View.GONE);
			} else {
				this.remove(loadMoreFeedlette);
			}
		}
	}

	private void init(Context context){
		loadingFeedlette = new ViewFeedlette(this, R.layout.feed_view_loading);
		emptyFailedFeedlette = new ViewFeedlette(this, R.layout.failed_empty_state);

		// Constructors set invertFeed to false before calling init, so this branch does not run
		// from them. The button is made later, in setInvertFeed(true), load(WebFeedViewParams) or
		// showLoadMoreButton.
		if(invertFeed){
			initializeLoadMoreButton();
		}

		setClickable(true);
		setSelector(android.R.color.transparent);

		// Remove dividers
		setDividerHeight(0);
	}

	/**
	 * Does nothing once the button exists. It is inflated against this view but not attached; it
	 * becomes a footer, or a feedlette in inverted mode, and starts out hidden.
	 */
	private void initializeLoadMoreButton() {
		if (loadMoreButton != null) {
			return;
		}
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadMoreButton = inflater.inflate (R.layout.load_button, this, false);

		loadMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swaps the label for a spinner and fetches the page at lastRequestOffset with the
				// cache off; populateList swaps them back.
				loadMoreButton.findViewById(R.id.loading_label).setVisibility(View.GONE);
				loadMoreButton.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
				load(lastUrl, lastParams, lastRequestOffset, false, null);
			}

		});

		if (invertFeed) {
			loadMoreFeedlette = new ViewFeedlette(this, (ViewGroup) loadMoreButton);
		} else {
			this.addFooterView(loadMoreButton);
		}
		connectAdapter(); 
		loadMoreButton.setVisibility(View.GONE);
	}

	/**
	 * Central loader. The params object is modified in place and kept as lastParams. A null offset
	 * means the first page, so any old "offset" is removed, which stops a reused params object
	 * from carrying a later page's offset.
	 */
	private void load(String url, HeyzapRequestParams params, Integer offset, Boolean cacheable, Bundle savedInstanceState) {
		if (this.getAdapter() == null) {
		    this.connectAdapter();
		}
		if (params == null) {
			params = new HeyzapRequestParams();
		}
		this.lastUrl = url;
		this.lastParams = params;
		loadCalled = true;
		if (offset != null) { 
			params.put("offset", offset.toString());
		} else {
			params.remove("offset");
		}
		params.put("limit", String.valueOf(itemsPerPage));

		// A parseable saved response is rendered at once with no request. A malformed one is
		// ignored, and the code falls through to a normal fetch.
		JSONObject savedResponse = null;
		if (savedInstanceState != null) {
			try {
				String responseString = savedInstanceState.getString(SAVED_INSTANCE_KEY);
				if (responseString != null)	{
					savedResponse = new JSONObject(responseString);
				}
			} catch (JSONException e) {}
		}

		if (savedResponse != null) {
			onFeedDataResponse(savedResponse, offset, false);
		} else {
			// The loading placeholder replaces the list only when it has no real rows, so a
			// load-more request keeps the rows already shown.
			if (empty) {
				clear();
				add(loadingFeedlette);
			}
			
			HeyzapRestClient.get(getContext(), url, params, new HeyzapResponseHandler() {

				@Override
				public void onCacheSuccess(JSONObject response) {
					// Cached data is used only when the request is cacheable and useCache is on.
					// Load-more and reload() pass false, while the public load methods pass true.
					if (cacheable && useCache) {
						onFeedDataResponse(response, offset, true);
					}
				}

				@Override
				public void onFailure(Throwable e) {
					// A failure shows the failed placeholder only on an empty list; a failed later
					// page leaves the existing rows in place.
					if (empty) {
						clear();
						add(emptyFailedFeedlette);
						empty = true;
					}
				}

				@Override
				public void onSuccess(JSONObject response) {
					onFeedDataResponse(response, offset, false);
				}
			});
		}
	}
	
	private void load(String url, Map<String, String> params, Integer offset, Boolean cacheable, Bundle savedInstanceState) {
		load(url, new HeyzapRequestParams(params), offset, cacheable, savedInstanceState);
	}

	/**
	 * Does nothing until the button has been created, so automatic paging after filtering needs
	 * the button to exist.
	 */
	private void loadMore() {
		if (loadMoreButton != null) {
			loadMoreButton.findViewById(R.id.loading_label).setVisibility(View.GONE);
			loadMoreButton.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
			load(lastUrl, lastParams, lastRequestOffset, false, null);
		}
	}

	private void onFeedDataResponse(JSONObject response, Integer offset, Boolean cache) {
		if (response != null) {
			try {
				JSONArray newData;
				newData = response.getJSONArray(streamObjectName);

				byte[] hash = Utils.byteCountDigest(newData.toString().getBytes());

				// A repeat of the stored digest is skipped entirely. A new first page clears the
				// list first, so it replaces the rows rather than adding to them.
				if (!Arrays.equals(hash, lastResponseHash)) {
					if (offset == null || offset == 0) {
						this.clear();
						lastResponseHash = hash;
						if (saveEnabled) {
							zeroOffsetResponse = response.toString();
						}
					}
					populateList(newData, response);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// This path also handles a response that has no array under streamObjectName.
				if (empty) {
					clear();
					add(emptyFailedFeedlette);
				}
			}
		}
		
		// Listeners run for every non-null response, including one skipped as a duplicate or one
		// that failed to parse.
		if (response != null) {
			if (!loaded) {
				loaded = true;
				if (onResponseListener != null) {
					onResponseListener.onFirstResponse(response);
				}
			}
			
			if (onResponseListener != null) {
				onResponseListener.onResponse(response);
			}
		}
	}

	private void populateList(JSONArray data, JSONObject response) throws JSONException{
		if (data == null) {
			return;
		}
		
		// Taken before the transformer runs, so paging decisions use the page size the server
		// sent.
		int originalCount = data.length();
		
		if (streamTransformer != null) {
			data = streamTransformer.transformStream(data, this.size());
		}

		if (loadMoreButton != null) {
			loadMoreButton.findViewById(R.id.loading_label).setVisibility(View.VISIBLE);
			loadMoreButton.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
		}

		boolean injectedHasBeenAdded = false;
		int countBeforeAdd;
        countBeforeAdd = this.size();
        
        for (int i = 0; i < data.length(); i++) {
			try {
                JSONObject feedObject = data.getJSONObject(i);
                Class<?> cl;
                // firstFeedletteClass applies only to the first row of an empty list.
                if (this.size() == 0 && i == 0 && firstFeedletteClass != null) {
                    cl = firstFeedletteClass;
                } else {
                    cl = feedletteClass;
                }
				Feedlette feedlette;
				// The reflective path needs a public constructor taking a JSONObject. Otherwise
				// the factory chooses a feedlette from the object and the whole response. A null
				// result or any exception skips just that row.
				if (cl != null && (forceFeedletteClass || !feedObject.has("action"))) {
					feedlette = (Feedlette) cl.getConstructor(JSONObject.class).newInstance(feedObject);
				} else {
					feedlette = FeedletteFactory.getFeedlette(feedObject, response);
				}
				if (feedlette != null) {
					feedlette.setContext(getContext());

					// Each row is inserted at index 0, so in inverted mode a page appears in
					// reverse order above the older rows.
					if (invertFeed) {
						this.insert(feedlette, 0);
					} else {
						this.add(feedlette);
					}
				}
			} catch (Exception e) {
				// eat it
				e.printStackTrace();
			}
			// Places the injected row after overall index itemsPerPage-3. For example, with 20 per
			// page and an empty list it goes in after i=17, the 18th row; with 5 rows already
			// shown it goes in after i=12. Once the list already holds 18 or more rows, the test
			// can never match.
			if (countBeforeAdd >= 0 && countBeforeAdd + i == itemsPerPage - 3 && injected != null) {
				this.add(injected);
				injectedHasBeenAdded = true;
			}
		}

		if(data.length() > 0) {
			this.empty = false;
            try {
                // Read from the last element of the transformed array; a missing or non-integer
                // value ends paging.
                lastRequestOffset = data.getJSONObject(data.length()-1).getInt("position");
            } catch (Exception e) {
                lastRequestOffset = -1;
            }
		} else {
			lastRequestOffset = -1;
		}

		// A short page also ends paging: with 20 per page, a page of 12 rows hides the button. An
		// injected row not yet placed is removed and re-added, so it appears once, at the end.
		if (lastRequestOffset == -1 || (data != null && originalCount < itemsPerPage)) {
			this.hideLoadMoreButton();
			if (!injectedHasBeenAdded && injected != null && !this.isEmpty()) {
				// move the injected to the bottom
				this.remove(injected);
				this.add(injected);
			}
		} else {
			if(!doNotShowLoadMore) {
				this.showLoadMoreButton();
			}
		}
		
		if (this.isEmpty() && emptyLoadedFeedlette != null) {
			this.add(emptyLoadedFeedlette);
			// Marking the list empty keeps isEmpty true, and the next load will show the loading
			// placeholder.
			this.empty = true;
		}


		refresh();
		
		// Rows were just inserted above the old ones, so selecting position data.length() keeps
		// the rows in view, offset by the button's height. In inverted mode the button was created
		// by setInvertFeed.
		if(invertFeed){
			requestFocusFromTouch();
			setSelectionFromTop(data.length(), loadMoreButton.getHeight());
			setSelected(true);
		}
		
		// nothing is shown (e.g. everything filtered out): fetch another page, a limited number of times
		if (this.size() <= 0) {
			// The postfix decrement runs whenever the list is empty, even if the later checks
			// fail, so the counter always falls. filterBy resets it to 2, so at most two extra
			// pages are fetched per filter. A short page (fewer than itemsPerPage rows as served,
			// before the transformer) stops the retries.
			if (filterRetries-- > 0 && lastRequestOffset != -1 && (data == null || originalCount >= itemsPerPage)) {
				this.loadMore();
			}
		}
	}

	/**
	 * In inverted mode the feedlette is removed and re-inserted at index 0, so it stays once,
	 * above the newly prepended rows.
	 */
	private void showLoadMoreButton() {
		initializeLoadMoreButton();
		everShownLoadMore = true;
		loadMoreButton.setVisibility(View.VISIBLE);
		if(invertFeed){
			remove(loadMoreFeedlette);
			insert(loadMoreFeedlette, 0);
		}
	}



	/**
	 * Placeholders get the view's height minus each header's measured height, clamped at 0, so
	 * they fill the visible area below the headers.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getAdapter() != null) {
			int height = MeasureSpec.getSize(heightMeasureSpec);
			for (int i = 0; i < getHeaderViewsCount(); i++) {
				View view = getAdapter().getView(i, null, this);
				height -= view.getMeasuredHeight();
			}
			height = Math.max(height, 0);
			if (loadingFeedlette != null)
				loadingFeedlette.setHeight(height);
			if (emptyLoadedFeedlette != null)
				emptyLoadedFeedlette.setHeight(height);
			if (emptyFailedFeedlette != null)
				emptyFailedFeedlette.setHeight(height);
		}
	}
	
	/** Pass true to use the cache, false to not.
	 *  @param useCache Defaults to true. If false then this WebFeedView will never use the cache
	 */
	public WebFeedView setUseCache(boolean useCache) {
		this.useCache = useCache;
		return this;
	}
	
	/**
	 * Accepted only for chaining; the value is discarded.
	 */
	public WebFeedView setMaxAge(int maxAge) {
		// ignored
		return this;
	}

	public WebFeedView setFeedletteClass(Class<?> feedletteClass) {
		this.feedletteClass = feedletteClass;
        return this;
	}
	public WebFeedView setFirstFeedletteClass(Class<?> firstFeedletteClass) {
		this.firstFeedletteClass = firstFeedletteClass;
        return this;
	}
	
	public WebFeedView setStreamObjectName(String streamObjectName) {
		this.streamObjectName = streamObjectName;
        return this;
	}
	
	public WebFeedView setOnResponseListener(OnResponseListener onResponseListener) {
		this.onResponseListener = onResponseListener;
        return this;
	}

	@Override
	public WebFeedView setClickIntentClass(Class<?> clickIntentClass) {
		super.setClickIntentClass(clickIntentClass);
        return this;
	}
	
	public boolean isLoaded() {
		return loaded;
	}

	public void setStreamTransformer(StreamTransformer transformation) {
		this.streamTransformer = transformation;
	}

	public void setSaveEnabled(boolean saveEnabled) {
		this.saveEnabled = saveEnabled;
	}

	/**
	 * Throws unless setSaveEnabled(true) was called. Writes the latest first-page JSON, which is
	 * null if no first page arrived while saving was enabled.
	 */
	public void save(Bundle savedInstanceState) {
		if (!saveEnabled) {
			throw new RuntimeException("Save not enabled. Use feed.setSaveEnabled(true)");
		}
		savedInstanceState.putString(SAVED_INSTANCE_KEY, zeroOffsetResponse);
	}

	public void setItemsPerPage(int itemsPerPage){
		this.itemsPerPage = itemsPerPage;
	}
	

	/**
	 * The flag stays true while only placeholder rows are in the adapter.
	 */
	@Override
	public boolean isEmpty() {
		return empty || super.isEmpty();
	}
	
	/**
	 * Each new filter gets two fresh automatic page retries.
	 */
	@Override
	public void filterBy(CharSequence constraint) {
		super.filterBy(constraint, onFilterComplete);
		filterRetries = 2;
	}

	public void setInvertFeed(boolean invertFeed) {
		this.invertFeed = invertFeed;
		if (invertFeed) {
			initializeLoadMoreButton();
		}
	}
	
	/**
	 * The image is built once, but each call adds it as a header again. A click opens the
	 * activity's search if the context is an Activity, and otherwise starts GameSearch.
	 */
	public void addGameSearch() {
		if (searchImage == null) {
			searchImage = new ImageView(getContext());
			searchImage.setImageResource(R.drawable.search_games);
			searchImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = v.getContext();
					Activity activity = context instanceof Activity ? (Activity) context : null;
					
					Analytics.event("game_search_image_clicked");
					if (activity != null) {
						activity.onSearchRequested();
					} else {
						Intent intent = new Intent(context, GameSearch.class);
						context.startActivity(intent);
					}
				}
			});
		}
		this.addHeaderView(searchImage);
	}
	
	public boolean wasLoadCalled() {
		return loadCalled;
	}

    /**
     * Dropping the digest lets an identical first page render again after clearing.
     */
    @Override
    public void clear() {
        lastResponseHash = null;
        this.empty = true;
        super.clear();
    }

    /**
     * Runs only after a load has recorded a URL and params.
     */
    public void clearAndReload() {
			// hide the load more button and clear the list view, then reload
			if (lastUrl != null && lastParams != null) {
				hideLoadMoreButton();
				this.clear();
				this.reload();
			}
    }

    /**
     * Shows the loading placeholder without starting a request.
     */
    public void reset(){
        this.clear();
        this.add(loadingFeedlette);
    }

    public void reload() {
        reload(false);
    }

    /**
     * Requests the first page (offset null) with the last URL and params; the no-argument form
     * ignores the cache.
     */
    public void reload(boolean cacheable) {
        load(lastUrl, lastParams, null, cacheable, null);
    }

    public void setEmptyLoadedResource(int resource){
        emptyLoadedFeedlette = new ViewFeedlette(this, resource);
    }
    public void setEmptyLoadedView(ViewGroup viewGroup){
        emptyLoadedFeedlette = new ViewFeedlette(this, viewGroup);
    }
    public void setEmptyLoadedText(String message){
		// A null message keeps any placeholder set before.
		if (message != null) {
			emptyLoadedFeedlette = new ViewFeedlette(this, R.layout.search_empty_state);
			((TextView)emptyLoadedFeedlette.getView().findViewById(R.id.empty_text)).setText(message);
		}
    }
    // If false, then this feed is set to paginate. Thus, if the number of items is less than the number that fill a page, we don't show a "load more" button
	public void setDoNotShowLoadMore(boolean doNotShowLoadMore) {
		this.doNotShowLoadMore = doNotShowLoadMore;
	}
	public void injectFeedlette(Feedlette feedlette) {
		injected = feedlette;
	}

	public void load(String url) {
		load(url, null);
	}

	/**
	 * Public loads start at the first page and allow cached data.
	 */
	public void load(String url, HeyzapRequestParams params) {
		load(url, params, null, true, null);
	}

	public void load(String url, HeyzapRequestParams params, Bundle savedInstanceState) {
		load(url, params, null, true, savedInstanceState);
	}

	/**
	 * Only non-null fields override the current settings, while forceFeedletteClass, itemsPerPage
	 * and pagination are always applied. A false isPaginated turns the load-more button off.
	 * Nothing is fetched when the endpoint is null.
	 */
	public void load(WebFeedViewParams params) {
		if (params.clickIntentClass != null) {
			setClickIntentClass(params.clickIntentClass);
		}
		
		if (params.firstFeedletteClass != null) {
			setFirstFeedletteClass(params.firstFeedletteClass);
		}
		
 		if (params.feedletteClass != null) {
			setFeedletteClass(params.feedletteClass);
		}
		
 		if(params.streamObjectName != null){
 			setStreamObjectName(params.streamObjectName);
 		}
 		
		if (params.emptyText != null) {
			setEmptyLoadedText(params.emptyText);
		}
		
		if (params.onResponseListener != null) {
			setOnResponseListener(params.onResponseListener);
		}

		if(params.streamTransformer != null){
			setStreamTransformer(params.streamTransformer);
		}
		
		forceFeedletteClass = params.forceFeedletteClass;
		
		setItemsPerPage(params.itemsPerPage);
		setDoNotShowLoadMore(!params.isPaginated);
		
		if (params.invertFeed) {
			setInvertFeed(params.invertFeed);
			// setInvertFeed has already created the button, so this call does nothing.
			initializeLoadMoreButton();
		}
		
		if (params.endpoint != null) {
			load(params.endpoint, params.urlParams, params.savedInstanceState);
		}
	}

}
