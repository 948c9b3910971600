/*
 * A bold white "Filter" button that holds named sets of request parameters and remembers which one
 * is active. Callers register sets with addFilter and pick one with setActiveFilter. They then
 * pass each request's parameters through filterizeParams, which lays the active set over them.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.heyzap.android.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class FeedFilterButton extends Button {
   
private static final float TEXT_SIZE = 9; // sp
    
    /**
     * Insertion-ordered, so getFilterNames lists filters in the order they were added; adding a
     * name twice keeps its first position but takes the newer params.
     */
    private LinkedHashMap<String, HashMap<String, String>> filterParams;
    private String activeFilter = null;
    
    public FeedFilterButton(Context context) {
        super(context);
        filterParams = new LinkedHashMap<String, HashMap<String, String>>();
        init();
    }
    
    public FeedFilterButton(Context context, AttributeSet attrs){
        super(context, attrs);
        filterParams = new LinkedHashMap<String, HashMap<String, String>>();
        init();
    }

    public FeedFilterButton(
            Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        filterParams = new LinkedHashMap<String, HashMap<String, String>>();
        init();
    }
    
    private void init(){
        setBackgroundResource(R.drawable.filter_button);
        
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(Color.WHITE);
        setShadowLayer(1, 0, -1, 0xff091a26);
        setText("Filter");
    }
    
    public void addFilter(String name, HashMap<String, String> params){
        filterParams.put(name, params);
    }
    
    public HashMap<String, String> filterizeParams(HashMap<String, String> params){
        if(activeFilter != null){
            // The map is copied before merging, so a filter never changes the caller's stored
            // parameters.
            params = (HashMap<String, String>)params.clone();
            HashMap<String, String> filter = filterParams.get(activeFilter);
            if(filter != null){
                // Filter values override keys with the same name: {stream_filter=all} with the
                // filter {game=7} becomes {stream_filter=all, game=7}. A name registered with null
                // params returns just the copy.
                for(String key : filter.keySet()){
                    params.put(key, filter.get(key));
                }
            }
        }
        // With no active filter, the same map instance comes back without a copy.
        return params;
    }
    
    public String getActiveFilter(){
        return activeFilter;
    }
    
    public Set<String> getFilterNames(){
        return filterParams.keySet();
    }
    
    public HashMap<String, String> getFilterParams(String name){
        return filterParams.get(name);
    }
    
    public void setActiveFilter(String filterName){
        activeFilter = filterName;
    }
    
}
