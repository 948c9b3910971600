/*
 * Hosts a set of tabbed web feeds under a segmented tab row, with an optional filter button and a
 * "Filtering By" bar whose close area clears the filter. Each addToggle uses the tab title as the
 * key for the button, the feed view, the load params and the last applied filter, and adds reverse
 * maps from button and from feed back to the title. Checking a tab hides the current feed, shows
 * the chosen one and loads it with its stored params run through the filter button; choosing a
 * filter reloads only the current feed. setSource and setClickIntentClass must be called before
 * addToggle, since each new feed copies those values when it is created.
 */
package com.heyzap.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;

import java.util.HashMap;
import java.util.Set;

/*
 * Logical/physical heirarchy within this class is:
 * 
 * #layout
 *   #row (added directly to layout)
 *     #buttonRow (added directly to row)
 *       #feedButtons (added directly to buttonRow)
 *     #filterButton (added directly to row)
 *   #filterByLayout (added directly to layout)
 *   #1 feedView
 *   #n-1 feedViews
 */
public class FeedToggleView extends LinearLayout {

    private static final int TOGGLE_ROW_HEIGHT = 46; // dp
    private static final int TOGGLE_BUTTON_HEIGHT = 34; // dp
    private static final int TOGGLE_ROW_SIDE_PADDING = 7; // dp
    private static final int TOGGLE_ROW_TOP_PADDING = 7; // dp
    private static final int FILTER_BUTTON_WIDTH = 140;
    /**
     * Unlike the dp constants above, this is used as raw pixels for the filter bar height and its
     * close target.
     */
    private static int FILTER_LAYOUT_HEIGHT = 50; // px
    
    /**
     * Title to button and back; ToggleListener uses the reverse map to learn which tab was
     * checked.
     */
    private HashMap<String, FeedToggleButton> buttonHash;
    private HashMap<FeedToggleButton, String> titleHash;
    
    /**
     * The same pairing for feed views; setActiveFilter reads feedTitleHash to find the title of
     * the feed on screen.
     */
    private HashMap<String, WebFeedView> feedHash;
    private HashMap<WebFeedView, String> feedTitleHash;
    
    /**
     * Unfiltered params per title; the active filter is merged only into a copy at load time, so
     * these stay as registered.
     */
    private HashMap<String, HashMap<String, String>> loadParamsHash;
    
    /**
     * The filter title each feed was last loaded with, null for none, so switching tabs reloads
     * only feeds whose filter has changed.
     */
    private HashMap<String, String> activeFilters;
    
    
    /**
     * The visible feed, null until a tab is first checked.
     */
    private WebFeedView currentFeed;
    private RadioGroup buttonRow;
    
    private LinearLayout row;
    private LinearLayout filterByLayout;
    
    private FeedFilterButton filterButton;
    private TextView filterByTextView;

    private String relativeUrl;
    private String streamObjectName;

    private Class<?> clickIntentClass;
    

    public FeedToggleView(Context context) {
        super(context);
        init(context);
    }
    
    public FeedToggleView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context){
        
        float density = context.getResources().getDisplayMetrics().density;
        
        buttonHash = new HashMap<String, FeedToggleButton>();
        titleHash = new HashMap<FeedToggleButton, String>();
        feedHash = new HashMap<String, WebFeedView>();
        feedTitleHash = new HashMap<WebFeedView, String>();
        loadParamsHash = new HashMap<String, HashMap<String, String>>();
        activeFilters = new HashMap<String, String>();
        
        // Initialize row
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding((int)(TOGGLE_ROW_SIDE_PADDING*density), (int)(TOGGLE_ROW_TOP_PADDING*density),
                       (int)(TOGGLE_ROW_SIDE_PADDING*density), 0);
        row.setBackgroundResource(R.drawable.subnav_bg);
        
        
        // Initialize button row
        buttonRow = new RadioGroup(context);
        buttonRow.setOrientation(RadioGroup.HORIZONTAL);
        // This colours the whole view, not the button row.
        setBackgroundColor(0xffe2ecff);
        
        // Zero width with weight 1 makes the tab group take all row width left over once the
        // filter button is added.
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT, 1);
        row.addView(buttonRow, buttonRowParams);
        
        LayoutParams rowParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, (int)(TOGGLE_ROW_HEIGHT*density));
        addView(row, rowParams);
        
        filterByLayout = new LinearLayout(context);
        filterByLayout.setOrientation(LinearLayout.HORIZONTAL);
        filterByLayout.setBackgroundResource(R.drawable.filter_bg_gray);
        filterByLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        filterByLayout.setPadding(10, 0, 0, 0);
        
        // Hidden until setActiveFilter picks a filter that has params.
        filterByLayout.setVisibility(View.GONE);
        
        filterByTextView = new TextView(context);
        filterByTextView.setTextColor(Color.WHITE);
        filterByTextView.setTypeface(Typeface.DEFAULT_BOLD);
        filterByTextView.setShadowLayer(1, 0, -1, 0xff091a26);
        filterByLayout.addView(filterByTextView);
        
        LinearLayout xLayout = new LinearLayout(context);
        xLayout.setGravity(Gravity.CENTER);
        xLayout.setClickable(true);
        // Tapping the close area sets a null filter, which reloads the current feed without filter
        // params and hides this bar.
        xLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setActiveFilter(null);
			}
		});
        
        ImageView xImageView = new ImageView(context);
        xImageView.setBackgroundResource(R.drawable.ic_close_gray);
        xImageView.setAdjustViewBounds(true);
        xLayout.addView(xImageView);
        
        // An empty weighted view pushes the close area to the right end of the bar.
        View view = new View(context);
        filterByLayout.addView(view, new LinearLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        filterByLayout.addView(xLayout, new LinearLayout.LayoutParams(
        		FILTER_LAYOUT_HEIGHT, FILTER_LAYOUT_HEIGHT));
        addView(filterByLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 
        		FILTER_LAYOUT_HEIGHT));
    }
    
    public void addClearFilter(final String title){
        // Null params: choosing this filter drops filter params from loads and hides the Filtering
        // By bar.
        addFilter(title, null);
    }
    
    public void addFilter(final String title, final String paramName, String paramValue){
        HashMap<String, String> filterParams = new HashMap<String, String>();
        filterParams.put(paramName, paramValue);
        addFilter(title, filterParams);
    }
    
    /*
     * The params are merged into the load params of the current feed
     * while this filter is active.
     */
    public void addFilter(final String title, HashMap<String, String> params){
        // The button is created on the first filter only, so a view with no filters has no filter
        // button and the loading code checks it for null.
        if(filterButton == null){
            
            float density = getContext().getResources().getDisplayMetrics().density;
            
            filterButton = new FeedFilterButton(getContext());
            filterButton.setOnClickListener(new FilterListener());
            LinearLayout.LayoutParams filterButtonParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, (int)(TOGGLE_BUTTON_HEIGHT * density));
            filterButtonParams.setMargins((int)(TOGGLE_ROW_SIDE_PADDING * density), 0, 0, 0);
            row.addView(filterButton, filterButtonParams);
        }
        filterButton.addFilter(title, params);
    }
    
    public void addGameSearch(String title){
        WebFeedView feedView = feedHash.get(title);
        feedView.addGameSearch();
    }
    
    public void addGameSearchAll(){
        for (HashMap.Entry<String, WebFeedView> everyFeed : feedHash.entrySet()){
            everyFeed.getValue().addGameSearch();
        }
    }
    
    public void addToggle(final String title, String filter,
    						HashMap<String, String> loadParams, Integer emptyStateResId, Feedlette feedlette){
    	addToggle(title, null, filter, loadParams, emptyStateResId, feedlette);
    }
    
    public void addToggle(final String title, Class<?> feedletteClass, String filter,
                           HashMap<String, String> loadParams, Integer emptyStateResId){
    	addToggle(title, feedletteClass, filter, loadParams, emptyStateResId, null);
    }
    
    public void addToggle(final String title, Class<?> feedletteClass, String filter,
                          HashMap<String, String> loadParams, Integer emptyStateResId, Feedlette feedlette){
        
        float density = getContext().getResources().getDisplayMetrics().density;
        if(loadParams == null){
            loadParams = new HashMap<String, String>();
        }
        // Seeding null records that this feed has not yet been loaded with any filter.
        activeFilters.put(title, null);
        // The caller's map, or a new one, is changed in place and stored as this tab's base
        // params.
        loadParams.put("stream_filter", filter);
        FeedToggleButton toggleButton = new FeedToggleButton(getContext());
        toggleButton.setText(title);
        toggleButton.setOnCheckedChangeListener(new ToggleListener());
        // Zero width with weight 1 shares the row equally among the tabs.
        buttonRow.addView(toggleButton, new RadioGroup.LayoutParams(
                0, (int)(TOGGLE_BUTTON_HEIGHT * density), 1));
        buttonHash.put(title, toggleButton);
        titleHash.put(toggleButton, title);
        
        LinearLayout.LayoutParams feedParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        WebFeedView webFeed = new WebFeedView(getContext());
        if(feedletteClass != null){
        	webFeed.setFeedletteClass(feedletteClass);
        }
        // This should grab the stored objectName.
        webFeed.setStreamObjectName(streamObjectName);
        webFeed.setClickIntentClass(clickIntentClass);
        // Feeds start hidden; ToggleListener shows one at a time.
        webFeed.setVisibility(View.GONE);
        webFeed.setBackgroundColor(0xffe2ecff);
        webFeed.setDividerHeight(0);
        webFeed.injectFeedlette(feedlette);
        
        addView(webFeed, feedParams);
        if (emptyStateResId != null)
            webFeed.setEmptyLoadedResource(emptyStateResId);
        
        feedHash.put(title, webFeed);
        feedTitleHash.put(webFeed, title);
        loadParamsHash.put(title, loadParams);
    }
    
    /*
     * Use this to clear all data and reload all WebFeedViews with their stored load params.
     * Will only work for FeedViews that have been loaded before.
     */
    public void clearAndReload(){
        // Feeds never loaded are skipped here; they get fresh params when their tab is first
        // checked.
        for (HashMap.Entry<String, WebFeedView> everyFeed : feedHash.entrySet())
        	if (everyFeed.getValue().isLoaded()) {
        		HashMap<String, String> params = loadParamsHash.get(everyFeed.getKey());
        		everyFeed.getValue().reset();
        		// Without a filter button, the stored params go out unchanged.
        		everyFeed.getValue().load(relativeUrl, new HeyzapRequestParams(filterButton == null ? params : filterButton.filterizeParams(params)));
        	}
    }
    
    /*
     * Use this to reload all WebFeedViews.
     * Will only work on FeedViews whose load was called before.
     */
    public void reload(){
    	for (HashMap.Entry<String, WebFeedView> everyFeed : feedHash.entrySet())
        	if (everyFeed.getValue().wasLoadCalled())
        		everyFeed.getValue().reload();
    }
    
    /**
     * Expects a filter button from addFilter and a feed already shown. Only the current feed
     * reloads, and its activeFilters entry is updated so other tabs reload when next checked.
     */
    public void setActiveFilter(String title){
        filterButton.setActiveFilter(title);
        String feedTitle = feedTitleHash.get(currentFeed);
        activeFilters.put(feedTitle, title);
        HashMap<String, String> params = loadParamsHash.get(feedTitle);
        // Reset before load so old items are not mixed with filtered ones.
        currentFeed.reset();
        currentFeed.load(relativeUrl, new HeyzapRequestParams(filterButton.filterizeParams(params)));
        currentFeed.setSelection(0);
        
        // A title with params shows the bar; a null title or a clear filter hides it.
        if(filterButton.getFilterParams(title) != null){
            filterByTextView.setText("Filtering By: " + title);
            filterByLayout.setVisibility(View.VISIBLE);
        }else{
            filterByLayout.setVisibility(View.GONE);
        }
    }
    
    public void setClickIntentClass(Class<?> clickIntentClass){
        this.clickIntentClass = clickIntentClass;
    }
    
    public void setFilter(String title){
        // Sets the filter without reloading or touching the bar; it takes effect on the next tab
        // check or clearAndReload.
        filterButton.setActiveFilter(title);
    }
    
    
    public void setSource(String relativeUrl, String objectName){
        this.relativeUrl = relativeUrl;
        this.streamObjectName = objectName;
    }
    
    public void showFeed(String title){
        // Checking the button fires ToggleListener, which does the showing and loading; an unknown
        // title finds no button.
        buttonHash.get(title).setChecked(true);
    }
    
    private class FilterListener implements OnClickListener {
        
        public void onClick(final View v){
        	Analytics.event(Utils.getClassName(v.getContext()) + "-filter-clicked");
            // Preselects the active filter's position in the list, falling back to the first item
            // when none is active or it is not found.
            Integer checked = 0;
            String activeFilter = filterButton.getActiveFilter();
            
            Set<String> filterSet = filterButton.getFilterNames();
            final String[] items = new String[filterSet.size()];
            int i = 0;
            for(String item : filterSet){
                if(item.equals(activeFilter)){
                    checked = i;
                }
                items[i++] = item;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Pick a filter");
            builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int item){
                    // Picking an item applies it at once and reloads the current feed before the
                    // dialog closes.
                    setActiveFilter(items[item]);
                    
                    HashMap<String, String> filters = new HashMap<String, String>();
                    filters.put("filter", items[item]);
                    Analytics.event(Utils.getClassName(v.getContext()) + "-filter-chosen",
                            filters);
                    
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    private class ToggleListener implements CompoundButton.OnCheckedChangeListener {
        
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            // Only the newly checked button acts; the previous feed is hidden here, so the
            // unchecked button's callback is ignored.
            if(isChecked){
                if(currentFeed != null){
                    currentFeed.setVisibility(View.GONE);
                }
                String title = titleHash.get(buttonView);
                WebFeedView webFeed = feedHash.get(title);
                webFeed.setVisibility(View.VISIBLE);

                // If the webFeed isn't currently loaded or the filter may have changed from
                // what is already loaded
                if(!webFeed.isLoaded() || (filterButton != null && activeFilters.get(title) != filterButton.getActiveFilter())){
                    HashMap<String, String> loadParams = loadParamsHash.get(title);
                    if(filterButton != null){
                        // Recorded before loading, so returning to this tab with the same filter
                        // does not reload it.
                        activeFilters.put(title, filterButton.getActiveFilter());
                        loadParams = filterButton.filterizeParams(loadParams);
                    }
                    webFeed.load(relativeUrl, new HeyzapRequestParams(loadParams));
                }
                Analytics.event(Utils.getClassName(buttonView.getContext()) + "-sub-tab-" + title);
                // Scrolls to the top on every tab switch, loaded or not.
                webFeed.setSelection(0);
                currentFeed = webFeed;
            }
        }
    }
    
}
